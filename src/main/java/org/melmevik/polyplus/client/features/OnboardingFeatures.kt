/*
 * Decides what onboarding can offer and pushes the saved choices into the game and its mods. Each
 * ModCard names a mod id and the mod settings version that introduced it. A card counts only while
 * its mod is loaded, and it is offered again whenever its version is above
 * onboardingModSettingsVersion. At startup, applySavedSettings copies the theme, GUI scale and
 * toggle sprint once onboarding is completed. It then sends the values of settled cards and the
 * motion blur choice to the mods through ModSettings, keyed by mod id.
 */
package org.melmevik.polyplus.client.features

import mods.ModSettings
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.ui.themes.ThemeSettings
import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * What onboarding can offer in this game (the installed mods it configures, the GUI scales the
 * window allows), and the setters that put the player's choices into the game, the UI library and
 * the mods.
 */
object OnboardingFeatures {
    /** A mod settings card: the mod it configures, and the mod settings version that introduced it. */
    enum class ModCard(val modId: String, val introducedIn: Int) {
        /**
         * Adding a card whose introducedIn is above the stored answered version makes
         * needsModSettingsChoice true for players with that mod, which reopens onboarding at the
         * next start.
         */
        GRASS("bettergrass", 1),
        FIRE_OVERLAY("fireoverlay", 1),
        SHIELD_HEIGHT("shieldheight", 1),
        MOUNT("mountopacity", 1),
        CAPES("waveycapes", 1),
        SKIN_LAYERS("skinlayers", 1),
        ITEM("itemposition", 2),
        GAMMA("fullbright", 2),
    }

    private const val SPRINT_MOD = "polysprint"
    private const val BLUR_MOD = "motionblur"

    /** Cards whose mod is loaded. */
    val availableCards get() = ModCard.entries.filter { FabricLoader.getInstance().isModLoaded(it.modId) }

    val polySprintAvailable get() = FabricLoader.getInstance().isModLoaded(SPRINT_MOD)

    /** The mods pages hold the sprint page and the mod cards. */
    val modsPageAvailable get() = polySprintAvailable || availableCards.isNotEmpty()

    /**
     * Example: with stored version 1 and itemposition loaded, the result is [ITEM], so onboarding
     * opens again. At stored version 2 no loaded card is newer, and this is false.
     */
    fun needsModSettingsChoice() = newModCards(PolyPlusConfig.onboardingModSettingsVersion, availableCards).isNotEmpty()

    /**
     * -1 is the stored value until a mode is picked, so any picked mode, Off included, ends the
     * question.
     */
    fun needsMotionBlurChoice() = PolyPlusConfig.onboardingMotionBlurMode == -1

    /** Cards introduced after the answered mod settings version. */
    fun newModCards(version: Int, cards: List<ModCard>) = cards.filter { it.introducedIn > version }

    /** The largest GUI scale the window allows, as the game computes it: at least 320x240 per step. */
    fun maxGuiScale(): Int {
        val window = Minecraft.getInstance().window
        var scale = 1
        // Integer division, as the game does it. Example: a 1920x1080 window passes 2, 3 and 4
        // (480x270 at 4) and stops at 5 (1080/5 = 216 < 240), giving 4. A window under 640x480
        // stays at 1.
        while (window.width / (scale + 1) >= 320 && window.height / (scale + 1) >= 240) scale++
        return scale
    }

    /** A card stays settled, or settles once it was offered in this run or changed. */
    fun settledAfterRun(
        card: ModCard,
        offeredCards: List<ModCard>,
        available: List<ModCard>,
        touched: Set<ModCard>,
        current: Boolean,
        startedAtVersion: Int,
    ) = current || card in touched || card in offeredCards

    /** The answered version steps to the newest card the player could see, and never back. */
    fun completedModSettingsVersion(startedAtVersion: Int, available: List<ModCard>) =
        maxOf(startedAtVersion, available.maxOfOrNull { it.introducedIn } ?: 0)

    /**
     * Does not touch PolyPlusConfig, so callers store the choice separately.
     */
    fun applyTheme(light: Boolean, style: Int) {
        ThemeSettings.light = light
        ThemeSettings.style = style
    }

    /**
     * Returns whatever the mod reports under key. ModReads casts it to the type each card expects.
     */
    internal fun live(card: ModCard, key: String) = ModSettings.get(card.modId, key)

    private fun setLive(card: ModCard, key: String, value: Any) = ModSettings.set(card.modId, key, value)

    /**
     * Values go to ModSettings unchanged. The shield and mount setters take fractions, so a caller
     * holding percent divides by 100 first, as applySavedModSettings does.
     */
    fun setBetterGrassMode(mode: Int) = setLive(ModCard.GRASS, "mode", mode)
    fun setFireOverlayHeight(height: Double) = setLive(ModCard.FIRE_OVERLAY, "height", height)
    fun setFireOverlayOpacity(opacity: Float) = setLive(ModCard.FIRE_OVERLAY, "opacity", opacity)
    fun setShieldHeight(fraction: Float) = setLive(ModCard.SHIELD_HEIGHT, "height", fraction)
    fun setHorseOpacity(fraction: Float) = setLive(ModCard.MOUNT, "opacity", fraction)
    fun setWaveyCapesEnabled(enabled: Boolean) = setLive(ModCard.CAPES, "enabled", enabled)
    fun setSkinLayersEnabled(enabled: Boolean) = setLive(ModCard.SKIN_LAYERS, "enabled", enabled)
    fun setItemOffsetX(offset: Float) = setLive(ModCard.ITEM, "x", offset)
    fun setItemOffsetY(offset: Float) = setLive(ModCard.ITEM, "y", offset)
    fun setItemOffsetZ(offset: Float) = setLive(ModCard.ITEM, "z", offset)
    fun setItemScale(scale: Float) = setLive(ModCard.ITEM, "scale", scale)
    fun setFullbrightGamma(gamma: Float) = setLive(ModCard.GAMMA, "gamma", gamma)
    fun setFullbrightGammaToggled(gamma: Float) = setLive(ModCard.GAMMA, "toggled", gamma)
    fun setFullbrightGammaSmoothAnimation(smooth: Boolean) = setLive(ModCard.GAMMA, "smooth", smooth)

    /** Theme, style, GUI scale and toggle sprint once onboarding is completed, then the mod and blur settings. */
    fun applySavedSettings() {
        // Before onboarding is completed, theme, GUI scale and sprint are left as the game and
        // library have them. The mod and blur settings below are guarded separately.
        if (PolyPlusConfig.onboardingCompleted) {
            applyTheme(PolyPlusConfig.onboardingLightTheme, PolyPlusConfig.onboardingUiStyle)
            val options = Minecraft.getInstance().options
            // Passed as stored: 0 is Auto, which the game's GUI scale option also uses for
            // automatic scaling.
            options.guiScale().set(PolyPlusConfig.onboardingGuiScale)
            options.toggleSprint().set(PolyPlusConfig.onboardingToggleSprint)
        }
        applySavedModSettings()
        applySavedMotionBlur()
    }

    /** The stored values of settled cards go to their mods, where loaded. */
    fun applySavedModSettings(): Unit = with(PolyPlusConfig) {
        // Read once, since every access to availableCards asks FabricLoader again.
        val available = availableCards
        // Needs both conditions. A settled flag saved while a mod was installed is ignored after
        // the mod is removed.
        fun settled(card: ModCard, flag: Boolean) = flag && card in available
        if (settled(ModCard.GRASS, onboardingBetterGrassSettled)) setBetterGrassMode(onboardingBetterGrassMode)
        if (settled(ModCard.FIRE_OVERLAY, onboardingFireOverlaySettled)) {
            setFireOverlayHeight(onboardingFireOverlayHeight)
            setFireOverlayOpacity(onboardingFireOverlayOpacity)
        }
        // The config stores percent and the mod takes a fraction, so the default of 100 becomes
        // 1.0.
        if (settled(ModCard.SHIELD_HEIGHT, onboardingShieldHeightSettled)) setShieldHeight(onboardingShieldHeight / 100f)
        if (settled(ModCard.MOUNT, onboardingMountOpacitySettled)) setHorseOpacity(onboardingHorseOpacity / 100f)
        if (settled(ModCard.CAPES, onboardingWaveyCapesSettled)) setWaveyCapesEnabled(onboardingWaveyCapes)
        if (settled(ModCard.SKIN_LAYERS, onboardingSkinLayersSettled)) setSkinLayersEnabled(onboardingSkinLayers)
        if (settled(ModCard.ITEM, onboardingItemPositionsSettled)) {
            setItemOffsetX(onboardingItemOffsetX)
            setItemOffsetY(onboardingItemOffsetY)
            setItemOffsetZ(onboardingItemOffsetZ)
            setItemScale(onboardingItemScale)
        }
        if (settled(ModCard.GAMMA, onboardingGammaSettled)) {
            setFullbrightGamma(onboardingGamma)
            setFullbrightGammaToggled(onboardingGammaToggled)
            setFullbrightGammaSmoothAnimation(onboardingGammaSmooth)
        }
    }

    /** The stored motion blur mode and strength go to the blur setting, once a mode is picked. */
    fun applySavedMotionBlur() {
        // With no mode picked, the blur mod keeps its own mode and strength.
        if (needsMotionBlurChoice()) return
        ModSettings.set(BLUR_MOD, "mode", PolyPlusConfig.onboardingMotionBlurMode)
        ModSettings.set(BLUR_MOD, "strength", PolyPlusConfig.onboardingMotionBlur)
    }
}
