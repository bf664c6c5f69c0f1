/*
 * Keeps every Poly+ setting as a plain var on one object and persists it by reflection. Each
 * Boolean, Int, Float or Double var is stored under its own field name in a properties file, so a
 * new var of those types is saved and loaded with no further code. Renaming a var loses its stored
 * value, because the old key is no longer read. The defaults are recorded once, when the object is
 * first used, from the initial values written below.
 */
package org.melmevik.polyplus.client

import java.lang.reflect.Modifier
import java.util.Properties
import net.minecraft.client.Minecraft

/**
 * Poly+ settings: what the player chose during onboarding, and the privacy consent copied in by
 * PrivacyEnforcement. load() reads them from config/polyplus.properties under the game directory
 * (anything missing keeps its default), and save() writes them all back.
 */
object PolyPlusConfig {
    var onboardingCompleted = false
    var onboardingLightTheme = false
    var onboardingUiStyle = 0
    // 0 is Auto: the largest GUI scale the window allows.
    var onboardingGuiScale = 0
    var onboardingToggleSprint = false
    // The mod settings version the player has answered; cards introduced after it are offered.
    var onboardingModSettingsVersion = 0
    var onboardingBetterGrassMode = 1
    var onboardingFireOverlayHeight = 0.0
    var onboardingFireOverlayOpacity = 1f
    // Shield height and mount opacity are stored in percent.
    var onboardingShieldHeight = 100f
    var onboardingHorseOpacity = 100f
    var onboardingWaveyCapes = true
    var onboardingSkinLayers = true
    var onboardingGamma = 1f
    var onboardingGammaToggled = 15f
    var onboardingGammaSmooth = true
    var onboardingItemOffsetX = 0f
    var onboardingItemOffsetY = 0f
    var onboardingItemOffsetZ = 0f
    var onboardingItemScale = 1f
    // A settled card has been answered, so its stored values are applied to its mod.
    var onboardingBetterGrassSettled = false
    var onboardingFireOverlaySettled = false
    var onboardingShieldHeightSettled = false
    var onboardingMountOpacitySettled = false
    var onboardingWaveyCapesSettled = false
    var onboardingSkinLayersSettled = false
    var onboardingGammaSettled = false
    var onboardingItemPositionsSettled = false
    // -1 until a motion blur mode is picked.
    var onboardingMotionBlurMode = -1
    var onboardingMotionBlur = 5
    var onboardingPolyBlurApplied = false
    var adaptiveBlurApplied = false
    var privacyAccepted = false
    var privacyTermsVersion = 0
    var privacyPolicyVersion = 0

    // The settings are the object's primitive vars.
    private val fields = javaClass.declaredFields.filter { it.type.isPrimitive && !Modifier.isFinal(it.modifiers) }
        .onEach { it.isAccessible = true }
    /**
     * Declared after all the vars, so it runs once they hold their initial values. Moved above
     * them, it would record zeros and false as the defaults.
     */
    private val defaults = fields.associateWith { it.get(this) }

    private val file get() = Minecraft.getInstance().gameDirectory.resolve("config/polyplus.properties")

    fun load() {
        val stored = Properties()
        // A missing file leaves stored empty, so every field below takes its default.
        if (file.exists()) file.reader().use(stored::load)
        for (field in fields) {
            val text = stored.getProperty(field.name)
            // A key absent from the file resets the field to its recorded default rather than
            // keeping the current value, so load() also discards unsaved changes. A number that
            // does not parse throws NumberFormatException and ends the loop, and the fields
            // already read keep their new values. toBoolean gives false for any text except "true"
            // in any letter case. onboardingFireOverlayHeight is the Double that falls to the else
            // branch.
            field.set(this, if (text == null) defaults[field] else when (field.type) {
                Boolean::class.java -> text.toBoolean()
                Int::class.java -> text.toInt()
                Float::class.java -> text.toFloat()
                else -> text.toDouble()
            })
        }
    }

    fun save() {
        val stored = Properties()
        // toString writes the same form the parsers above read back, for example 1.0 for a Float,
        // 0.0 for the Double and false for a Boolean.
        for (field in fields) stored.setProperty(field.name, field.get(this).toString())
        // Creates the config directory on first save, so the writer does not fail on a missing
        // folder.
        file.parentFile.mkdirs()
        file.writer().use { stored.store(it, "Poly+") }
    }
}
