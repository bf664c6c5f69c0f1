package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.features.OnboardingFeatures.ModCard
import org.melmevik.polyplus.client.legal.LegalDocument
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.privacy.PrivacyConsent

class PolyPlusOnboardingScreen : ComposeScreen() {

    /**
     * Apply every choice the player made on the onboarding pages, then
     * finish onboarding and open the PolyPlus menu.
     */
    private fun applyOnboardingChoices(
        needsSettings: Boolean,
        showsModSettings: Boolean,
        needsBlurChoice: Boolean,
        lightTheme: MutableState<Boolean>,
        uiStyle: MutableIntState,
        guiScale: MutableIntState,
        toggleSprint: MutableState<Boolean>,
        grassMode: MutableIntState,
        offeredCards: List<ModCard>,
        fireHeight: MutableState<Double>,
        fireOpacity: MutableState<Float>,
        shieldHeight: MutableState<Float>,
        horseOpacity: MutableState<Float>,
        waveyCapes: MutableState<Boolean>,
        skinLayers: MutableState<Boolean>,
        gamma: MutableState<Float>,
        gammaToggled: MutableState<Float>,
        gammaSmooth: MutableState<Boolean>,
        itemOffsetX: MutableState<Float>,
        itemOffsetY: MutableState<Float>,
        itemOffsetZ: MutableState<Float>,
        itemScale: MutableState<Float>,
        touched: MutableSet<ModCard>,
        blurMode: MutableIntState,
        motionBlur: MutableIntState,
    ) {
        if (needsSettings) {
            PolyPlusConfig.onboardingLightTheme = lightTheme.value
            PolyPlusConfig.onboardingUiStyle = uiStyle.value
            PolyPlusConfig.onboardingGuiScale = guiScale.value
            PolyPlusConfig.onboardingToggleSprint = toggleSprint.value
        }

        if (showsModSettings) {
            val startedAtVersion = PolyPlusConfig.onboardingModSettingsVersion
            // Each card field hands chosen() its card, the value from the page and the value
            // already stored, so whether the page value is kept per card is decided there.
            PolyPlusConfig.onboardingBetterGrassMode = chosen(offeredCards, ModCard.GRASS, grassMode.value, PolyPlusConfig.onboardingBetterGrassMode)
            PolyPlusConfig.onboardingFireOverlayHeight = chosen(offeredCards, ModCard.FIRE_OVERLAY, fireHeight.value, PolyPlusConfig.onboardingFireOverlayHeight)
            PolyPlusConfig.onboardingFireOverlayOpacity = chosen(offeredCards, ModCard.FIRE_OVERLAY, fireOpacity.value, PolyPlusConfig.onboardingFireOverlayOpacity)
            PolyPlusConfig.onboardingShieldHeight = chosen(offeredCards, ModCard.SHIELD_HEIGHT, shieldHeight.value, PolyPlusConfig.onboardingShieldHeight)
            PolyPlusConfig.onboardingHorseOpacity = chosen(offeredCards, ModCard.MOUNT, horseOpacity.value, PolyPlusConfig.onboardingHorseOpacity)
            PolyPlusConfig.onboardingWaveyCapes = chosen(offeredCards, ModCard.CAPES, waveyCapes.value, PolyPlusConfig.onboardingWaveyCapes)
            PolyPlusConfig.onboardingSkinLayers = chosen(offeredCards, ModCard.SKIN_LAYERS, skinLayers.value, PolyPlusConfig.onboardingSkinLayers)
            PolyPlusConfig.onboardingGamma = chosen(offeredCards, ModCard.GAMMA, gamma.value, PolyPlusConfig.onboardingGamma)
            PolyPlusConfig.onboardingGammaToggled = chosen(offeredCards, ModCard.GAMMA, gammaToggled.value, PolyPlusConfig.onboardingGammaToggled)
            PolyPlusConfig.onboardingGammaSmooth = chosen(offeredCards, ModCard.GAMMA, gammaSmooth.value, PolyPlusConfig.onboardingGammaSmooth)
            PolyPlusConfig.onboardingItemOffsetX = chosen(offeredCards, ModCard.ITEM, itemOffsetX.value, PolyPlusConfig.onboardingItemOffsetX)
            PolyPlusConfig.onboardingItemOffsetY = chosen(offeredCards, ModCard.ITEM, itemOffsetY.value, PolyPlusConfig.onboardingItemOffsetY)
            PolyPlusConfig.onboardingItemOffsetZ = chosen(offeredCards, ModCard.ITEM, itemOffsetZ.value, PolyPlusConfig.onboardingItemOffsetZ)
            PolyPlusConfig.onboardingItemScale = chosen(offeredCards, ModCard.ITEM, itemScale.value, PolyPlusConfig.onboardingItemScale)

            // One snapshot of the available cards is shared by all settled() calls and the version
            // step, so they all judge against the same set.
            val availableKinds = OnboardingFeatures.availableCards
            PolyPlusConfig.onboardingBetterGrassSettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.GRASS, PolyPlusConfig.onboardingBetterGrassSettled)
            PolyPlusConfig.onboardingFireOverlaySettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.FIRE_OVERLAY, PolyPlusConfig.onboardingFireOverlaySettled)
            PolyPlusConfig.onboardingShieldHeightSettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.SHIELD_HEIGHT, PolyPlusConfig.onboardingShieldHeightSettled)
            PolyPlusConfig.onboardingMountOpacitySettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.MOUNT, PolyPlusConfig.onboardingMountOpacitySettled)
            PolyPlusConfig.onboardingWaveyCapesSettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.CAPES, PolyPlusConfig.onboardingWaveyCapesSettled)
            PolyPlusConfig.onboardingSkinLayersSettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.SKIN_LAYERS, PolyPlusConfig.onboardingSkinLayersSettled)
            PolyPlusConfig.onboardingGammaSettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.GAMMA, PolyPlusConfig.onboardingGammaSettled)
            PolyPlusConfig.onboardingItemPositionsSettled = settled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.ITEM, PolyPlusConfig.onboardingItemPositionsSettled)
            // Written last in this block, after every settled() call has used startedAtVersion.
            PolyPlusConfig.onboardingModSettingsVersion = OnboardingFeatures.completedModSettingsVersion(startedAtVersion, availableKinds)
        }

        if (needsBlurChoice && blurMode.value != -1) {
            // -1 means no blur mode was picked, so nothing is stored.
            PolyPlusConfig.onboardingMotionBlurMode = blurMode.value
            PolyPlusConfig.onboardingMotionBlur = motionBlur.value
            // These two flags are written only when a blur mode was picked; with -1 both are left
            // as they were.
            PolyPlusConfig.onboardingPolyBlurApplied = false
            PolyPlusConfig.adaptiveBlurApplied = true
        }
        // Set before save() so the completed flag is persisted in the same write as the choices.
        PolyPlusConfig.onboardingCompleted = true
        // Saving comes before the applySaved* calls below, so they run after the choices above are
        // in the config and written out.
        PolyPlusConfig.save()

        // When general settings were shown, only applySavedSettings() runs; the mod-settings and
        // motion-blur appliers are called only when general settings were not shown.
        if (needsSettings) {
            OnboardingFeatures.applySavedSettings()
        } else {
            if (showsModSettings) {
                OnboardingFeatures.applySavedModSettings()
            }
            if (needsBlurChoice) {
                OnboardingFeatures.applySavedMotionBlur()
            }
        }

        // Finishing onboarding lands on the PolyPlus menu screen.
        Minecraft.getInstance().gui.setScreen(PolyPlusMainMenuScreen())
    }

    /**
     * Stores the privacy choice for the document currently held in this state, then syncs and
     * applies enforcement, on both accept and decline.
     */
    private fun MutableState<LegalDocument?>.recordPrivacyChoice(accepted: Boolean) {
        val document = value
        if (accepted) {
            // With no document loaded, both versions are recorded as 0.
            PrivacyConsent.accept(
                document?.version ?: 0,
                document?.resolvedPrivacyVersion ?: 0,
            )
        } else {
            PrivacyConsent.decline()
        }
        // Config is synced before enforcement is applied, so apply() runs after the new consent
        // reaches the config.
        PrivacyEnforcement.syncConfig()
        PrivacyEnforcement.apply()
    }

    /**
     * On the last page, finish runs and the index stays put; otherwise it moves forward one page.
     * With an empty list, lastIndex is -1, so a page index of 0 or more always moves forward and
     * finish never runs.
     */
    private fun MutableIntState.advancePage(steps: List<*>, finish: () -> Unit) {
        if (value == steps.lastIndex) {
            finish()
        } else {
            value = value + 1
        }
    }

    /**
     * The choice is recorded before advancing, so if advancing finishes onboarding, the choice is
     * already stored.
     */
    private fun recordChoiceAndAdvance(recordLegalChoice: (Boolean) -> Unit, advance: () -> Unit, accepted: Boolean) {
        recordLegalChoice(accepted)
        advance()
    }

    /**
     * Scales both axes by the same factor around the centre, so the element grows or shrinks in
     * place; 1.1 makes it 10% larger on each side of its midpoint.
     */
    private fun graphicsLayerScale(
        animatedSelectedScale: Float,
    ): GraphicsLayerScope.() -> Unit = {
        scaleX = animatedSelectedScale
        scaleY = animatedSelectedScale
        transformOrigin = TransformOrigin.Center
    }

    private fun MutableState<Boolean>.changeTermsAccepted(accepted: Boolean) {
        value = accepted
    }

    private fun MutableState<LegalDocument?>.changeLegalDocument(document: LegalDocument) {
        value = document
    }

    private fun MutableState<Boolean>.changeLightTheme(light: Boolean) {
        value = light
    }

    private fun MutableIntState.changeUiStyle(style: Int) {
        value = style
    }

    private fun MutableIntState.changeGuiScale(scale: Int) {
        value = scale
    }

    private fun MutableState<Boolean>.changeToggleSprint(enabled: Boolean) {
        value = enabled
    }

    private fun MutableIntState.changeGrassMode(touched: MutableSet<ModCard>, mode: Int) {
        // touch() is given the old value before it is replaced, so it sees both the previous and
        // the new value; every change* helper below keeps this order.
        touch(touched, ModCard.GRASS, value, mode)
        value = mode
    }

    private fun MutableState<Double>.changeFireHeight(touched: MutableSet<ModCard>, height: Double) {
        // Height and opacity both report to FIRE_OVERLAY, so changing either one touches the same
        // card.
        touch(touched, ModCard.FIRE_OVERLAY, value, height)
        value = height
    }

    private fun MutableState<Float>.changeFireOpacity(touched: MutableSet<ModCard>, opacity: Float) {
        touch(touched, ModCard.FIRE_OVERLAY, value, opacity)
        value = opacity
    }

    private fun MutableState<Float>.changeShieldHeight(touched: MutableSet<ModCard>, height: Float) {
        touch(touched, ModCard.SHIELD_HEIGHT, value, height)
        value = height
    }

    private fun MutableState<Float>.changeHorseOpacity(touched: MutableSet<ModCard>, opacity: Float) {
        touch(touched, ModCard.MOUNT, value, opacity)
        value = opacity
    }

    private fun MutableState<Boolean>.changeWaveyCapes(touched: MutableSet<ModCard>, enabled: Boolean) {
        touch(touched, ModCard.CAPES, value, enabled)
        value = enabled
    }

    private fun MutableState<Boolean>.changeSkinLayers(touched: MutableSet<ModCard>, enabled: Boolean) {
        touch(touched, ModCard.SKIN_LAYERS, value, enabled)
        value = enabled
    }

    private fun changeItemOffset(
        touched: MutableSet<ModCard>,
        itemOffsetX: MutableState<Float>,
        itemOffsetY: MutableState<Float>,
        itemOffsetZ: MutableState<Float>,
        x: Float,
        y: Float,
        z: Float,
    ) {
        // Moving any axis marks the item card as touched.
        if (x != itemOffsetX.value || y != itemOffsetY.value || z != itemOffsetZ.value) {
            touched.add(ModCard.ITEM)
        }
        itemOffsetX.value = x
        itemOffsetY.value = y
        itemOffsetZ.value = z
    }

    private fun MutableState<Float>.changeItemScale(touched: MutableSet<ModCard>, scale: Float) {
        // Scale shares the ITEM card with the three offsets.
        touch(touched, ModCard.ITEM, value, scale)
        value = scale
    }

    private fun MutableState<Float>.changeGamma(touched: MutableSet<ModCard>, gamma: Float) {
        // Gamma, toggled gamma and smoothing all report to the GAMMA card.
        touch(touched, ModCard.GAMMA, value, gamma)
        value = gamma
    }

    private fun MutableState<Float>.changeGammaToggled(touched: MutableSet<ModCard>, gamma: Float) {
        touch(touched, ModCard.GAMMA, value, gamma)
        value = gamma
    }

    private fun MutableState<Boolean>.changeGammaSmooth(touched: MutableSet<ModCard>, smooth: Boolean) {
        touch(touched, ModCard.GAMMA, value, smooth)
        value = smooth
    }
}
