/*
 * Keeps one accept-or-decline answer and the accepted versions as a Java properties file. Every
 * getter reopens and reparses the file, so values always reflect the last store call, at the cost
 * of one disk read each.
 */
package org.melmevik.polyplus.privacy

import java.util.Properties
import net.minecraft.client.Minecraft

/**
 * The player's answer to the terms and privacy policy, kept in config/polyplus-privacy.properties
 * under the game directory, so it is asked for only once.
 */
object PrivacyConsent {
    private val file get() = Minecraft.getInstance().gameDirectory.resolve("config/polyplus-privacy.properties")

    private fun stored() = Properties().apply { if (file.exists()) file.reader().use(::load) }

    /**
     * Any stored answer, even a decline, stops the prompt; only a missing file asks again.
     */
    fun needsPrompt() = !file.exists()

    /**
     * A missing key gives null, and null.toBoolean() is false; a missing version gives 0, while a
     * non-numeric one makes toInt throw.
     */
    val accepted get() = stored().getProperty("accepted").toBoolean()
    val termsVersion get() = stored().getProperty("termsVersion")?.toInt() ?: 0
    val privacyVersion get() = stored().getProperty("privacyVersion")?.toInt() ?: 0

    fun accept(termsVersion: Int, privacyVersion: Int) = store(true, termsVersion, privacyVersion)

    fun decline() = store(false, 0, 0)

    private fun store(accepted: Boolean, termsVersion: Int, privacyVersion: Int) {
        val answer = Properties()
        answer.setProperty("accepted", accepted.toString())
        answer.setProperty("termsVersion", termsVersion.toString())
        answer.setProperty("privacyVersion", privacyVersion.toString())
        file.parentFile.mkdirs()
        file.writer().use { answer.store(it, "Poly+ privacy consent") }
    }
}
