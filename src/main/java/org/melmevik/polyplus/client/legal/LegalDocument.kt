/*
 * Loads the legal text and its version numbers from a properties file bundled in the mod's
 * resources.
 */
package org.melmevik.polyplus.client.legal

import java.util.Properties

/**
 * The Poly+ terms and privacy policy, shipped as assets/polyplus/legal.properties. Without a
 * privacy version of its own, the privacy policy takes the terms' version.
 */
class LegalDocument(val version: Int, privacyVersion: Int?, val text: String) {
    /**
     * Example: version=3 with no privacyVersion key gives 3, and privacyVersion=5 gives 5.
     */
    val resolvedPrivacyVersion = privacyVersion ?: version

    companion object {
        fun load(): LegalDocument {
            val properties = Properties()
            // The resource is read from the classpath, not from the game directory, so the text
            // ships with the mod.
            LegalDocument::class.java.getResourceAsStream("/assets/polyplus/legal.properties")!!.reader().use(properties::load)
            return LegalDocument(
                properties.getProperty("version").toInt(),
                properties.getProperty("privacyVersion")?.toInt(),
                properties.getProperty("text"),
            )
        }
    }
}
