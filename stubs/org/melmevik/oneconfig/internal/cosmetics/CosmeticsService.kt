// Stand-in for the UI library's online cosmetics service: it is switched on or off and asked to
// reload; it reaches no server and has no menu of its own here.
package org.melmevik.oneconfig.internal.cosmetics

object CosmeticsService {
    var enabled = false
    var loaded = false
        private set

    /** Reloads the cosmetics; with the service off, nothing is loaded. */
    fun reload() {
        loaded = enabled
    }

    /** Opens the cosmetics menu; the stand-in has none, so the current screen stays. */
    fun openMenu() {}
}
