/*
 * Starts Poly+ at client launch: loads the stored settings, re-applies the privacy state and the
 * saved onboarding choices, starts the blur measurement in the background, then opens either
 * onboarding or the Poly+ menu.
 */
package org.melmevik.polyplus.client

import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.cosmetics.CosmeticsService
import org.melmevik.polyplus.client.features.AdaptiveBlurDefaults
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.PolyPlusOnboardingScreen
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.privacy.PrivacyConsent

/** The Poly+ client start, called by the game once it is up. */
object PolyPlusClient {
    fun onInitializeClient() {
        // Must run first, because applySavedSettings and the onboarding check below read
        // PolyPlusConfig, which holds only its defaults until it is loaded.
        PolyPlusConfig.load()
        PrivacyEnforcement.syncConfig()
        PrivacyEnforcement.apply()
        OnboardingFeatures.applySavedSettings()
        // Returns at once, because the measurement runs on its own daemon thread, so opening the
        // first screen does not wait for it.
        AdaptiveBlurDefaults.startSampling()
        // Onboarding opens whenever anything is left to answer, else the Poly+ menu does.
        val needsOnboarding = PrivacyConsent.needsPrompt() || !PolyPlusConfig.onboardingCompleted ||
            OnboardingFeatures.needsModSettingsChoice() || OnboardingFeatures.needsMotionBlurChoice()
        Minecraft.getInstance().gui.setScreen(if (needsOnboarding) PolyPlusOnboardingScreen() else PolyPlusMainMenuScreen())
    }

    /** Reloads the cosmetics, only with the player's privacy consent. */
    fun refreshCosmetics() {
        // Without consent nothing is reloaded, and no call reaches the cosmetics service.
        if (PolyPlusConfig.privacyAccepted) CosmeticsService.reload()
    }
}
