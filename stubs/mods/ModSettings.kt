// Stand-in for the other installed mods that the onboarding configures (grass, fire overlay,
// shield, mount, capes, skin layers, item position, fullbright, motion blur): each mod's live
// settings, held in memory as the running mod would hold them.
package mods

object ModSettings {
    private val values = HashMap<String, Any>()

    fun get(modId: String, key: String): Any? = values["$modId.$key"]

    fun set(modId: String, key: String, value: Any) {
        values["$modId.$key"] = value
    }
}
