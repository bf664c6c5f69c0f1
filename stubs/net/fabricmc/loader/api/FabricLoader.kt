// Stand-in for the mod loader: which mods the game was started with. Every mod asked for is
// loaded unless the start names the loaded ones (-Dpolyplus.mods=id,id) or a test sets them.
package net.fabricmc.loader.api

class FabricLoader private constructor() {
    var loadedMods: Set<String>? = System.getProperty("polyplus.mods")?.split(',')?.map(String::trim)?.toSet()

    /**
     * Unlike Fabric Loader, a null list reports every id as loaded.
     */
    fun isModLoaded(id: String) = loadedMods?.contains(id) ?: true

    companion object {
        private val instance = FabricLoader()

        @JvmStatic
        fun getInstance() = instance
    }
}
