package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.Theme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.AdaptiveBlurDefaults
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.privacy.PrivacyConsent

class PolyPlusOnboardingScreen : ComposeScreen(ComposeScreen.RenderMode.CONTINUOUS) {

    private var firstFrameDrawn = false

    /**
     * Escape must not close the screen: onboarding only ends through its pages, and Escape is also
     * the key that clears a pending key capture.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // With no capture pending, return false so normal key handling runs.
        val capture = OnboardingKeyCapture.pending ?: return false
        // Escape hands the capture null, which clears the binding; any other key is bound as a
        // keyboard input.
        capture(if (key == InputConstants.KEY_ESCAPE) null else InputConstants.Type.KEYBOARD.getOrCreate(key))
        // Consume the key so it does not also reach the rest of the screen.
        return true
    }

    /**
     * Left empty on purpose: the panorama and blur are drawn in extractRenderState instead.
     */
    override fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
    }

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Order matters: queue the menu background, draw the panorama, blur what is drawn so far,
        // and only then draw the compose content, so the blur never covers the UI.
        MenuBackgroundPass.enqueue(true)
        Minecraft.getInstance().gameRenderer.panorama().extractRenderState(ctx, width, height)
        ctx.blurBeforeThisStratum()
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
    }

    @Composable
    override fun compose() {
        // Each check is remembered once when the screen opens, so the page list stays fixed while
        // the config changes during onboarding.
        val needsTerms = remember { PrivacyConsent.needsPrompt() }
        val needsSettings = remember { !PolyPlusConfig.onboardingCompleted }
        val needsModSettings = remember { OnboardingFeatures.needsModSettingsChoice() }
        val needsBlurChoice = remember { OnboardingFeatures.needsMotionBlurChoice() }
        val showsModSettings = remember { (needsSettings || needsModSettings) && OnboardingFeatures.modsPageAvailable }
        // Values reported by the installed mods seed the controls below, falling back to the config.
        val modReads = remember { ModReads.read(showsModSettings) }
        // Mod cards that are new since the last answered mod settings version.
        val offeredCards = remember {
            OnboardingFeatures.newModCards(PolyPlusConfig.onboardingModSettingsVersion, modReads.cards)
        }
        val sprintStep = needsSettings && OnboardingFeatures.polySprintAvailable
        // Pages always run Terms, LookAndFeel, Sprint, Mods, MotionBlur, Done. For example, three
        // new mod cards give two Mods pages, [a, b] and [c].
        val pages = remember {
            buildList {
                if (needsTerms) add(OnboardingStep.Terms)
                if (needsSettings) add(OnboardingStep.LookAndFeel)
                if (showsModSettings) {
                    if (sprintStep) add(OnboardingStep.Sprint)
                    // Two mod cards per page.
                    for (chunk in offeredCards.chunked(2)) add(OnboardingStep.Mods(chunk))
                }
                if (needsBlurChoice) add(OnboardingStep.MotionBlur)
                if (needsSettings || needsModSettings) add(OnboardingStep.Done)
            }.ifEmpty { listOf(OnboardingStep.Done) }
        }
        val pageState = remember { mutableIntStateOf(0) }
        val legalDocumentState = remember { mutableStateOf<Any?>(null) }
        val termsAcceptedState = remember { mutableStateOf(false) }
        val lightThemeState = remember { mutableStateOf(PolyPlusConfig.onboardingLightTheme) }
        val uiStyleState = remember { mutableIntStateOf(PolyPlusConfig.onboardingUiStyle) }
        val toggleSprintState = remember { mutableStateOf(PolyPlusConfig.onboardingToggleSprint) }
        val grassModeState = remember { mutableIntStateOf(modReads.grass ?: PolyPlusConfig.onboardingBetterGrassMode) }
        val fireHeightState = remember { mutableStateOf(modReads.fireHeight ?: PolyPlusConfig.onboardingFireOverlayHeight) }
        val fireOpacityState = remember { mutableStateOf(modReads.fireOpacity ?: PolyPlusConfig.onboardingFireOverlayOpacity) }
        val shieldHeightState = remember { mutableStateOf(modReads.shield ?: PolyPlusConfig.onboardingShieldHeight) }
        val horseOpacityState = remember { mutableStateOf(modReads.horse ?: PolyPlusConfig.onboardingHorseOpacity) }
        val waveyCapesState = remember { mutableStateOf(modReads.capes ?: PolyPlusConfig.onboardingWaveyCapes) }
        val skinLayersState = remember { mutableStateOf(modReads.layers ?: PolyPlusConfig.onboardingSkinLayers) }
        // Gamma from the mod or the config is passed through clampGamma, which keeps it in range
        // before it seeds the control.
        val gammaState = remember { mutableStateOf(clampGamma(modReads.gamma ?: PolyPlusConfig.onboardingGamma)) }
        val gammaToggledState = remember {
            mutableStateOf(clampGamma(modReads.gammaToggled ?: PolyPlusConfig.onboardingGammaToggled))
        }
        val gammaSmoothState = remember { mutableStateOf(modReads.gammaSmooth ?: PolyPlusConfig.onboardingGammaSmooth) }
        val itemOffsetXState = remember { mutableStateOf(modReads.itemX ?: PolyPlusConfig.onboardingItemOffsetX) }
        val itemOffsetYState = remember { mutableStateOf(modReads.itemY ?: PolyPlusConfig.onboardingItemOffsetY) }
        val itemOffsetZState = remember { mutableStateOf(modReads.itemZ ?: PolyPlusConfig.onboardingItemOffsetZ) }
        val itemScaleState = remember { mutableStateOf(modReads.itemScale ?: PolyPlusConfig.onboardingItemScale) }
        val touched = remember { mutableSetOf<Any>() }
        // Motion blur starts within 1..10, whatever value is stored.
        val motionBlurState = remember { mutableIntStateOf(PolyPlusConfig.onboardingMotionBlur.coerceIn(1, 10)) }
        val blurModeState = remember { mutableIntStateOf(-1) }
        val maxGuiScale = remember { OnboardingFeatures.maxGuiScale() }
        // Start from the current GUI scale, capped at the largest scale this window allows.
        val guiScaleState = remember { mutableIntStateOf(Minecraft.getInstance().options.guiScale().get().coerceIn(0, maxGuiScale)) }

        val lightTheme = lightThemeState.value
        val uiStyle = uiStyleState.intValue
        // Re-runs each time the theme or the UI style changes, so the effect is applied as soon as
        // the choice changes.
        LaunchedEffect(lightTheme, uiStyle) {
            applyOnboardingEffect(needsSettings, lightThemeState, uiStyleState)
        }

        // Captures the state holders rather than their values, so it reads the final choices when
        // it is called.
        val finish = {
            finishOnboarding(
                needsSettings, showsModSettings, needsBlurChoice, lightThemeState, uiStyleState,
                guiScaleState, toggleSprintState, grassModeState, offeredCards, fireHeightState,
                fireOpacityState, shieldHeightState, horseOpacityState, waveyCapesState, skinLayersState,
                gammaState, gammaToggledState, gammaSmoothState, itemOffsetXState, itemOffsetYState,
                itemOffsetZState, itemScaleState, touched, blurModeState, motionBlurState,
            )
        }

        // On the motion blur page, wait until the adaptive blur defaults have been sampled.
        val waitingForOptimization = pages[pageState.intValue] == OnboardingStep.MotionBlur &&
            !AdaptiveBlurDefaults.sampled
        val recordLegalChoice: (Boolean) -> Unit = { accepted -> setLegalDocument(legalDocumentState, accepted) }
        val advance = { advancePage(pages, finish, pageState) }
        val answerTerms: (Boolean) -> Unit = { accepted -> answerTermsChoice(recordLegalChoice, advance, accepted) }

        Theme {
            onboardingContent(
                maxGuiScale, pages, guiScaleState, pageState, waitingForOptimization, finish, answerTerms,
                advance, needsBlurChoice, legalDocumentState, termsAcceptedState, lightThemeState,
                uiStyleState, toggleSprintState, touched, grassModeState, fireHeightState, fireOpacityState,
                shieldHeightState, horseOpacityState, waveyCapesState, skinLayersState, itemOffsetXState,
                itemOffsetYState, itemOffsetZState, itemScaleState, gammaState, gammaToggledState,
                gammaSmoothState, blurModeState, motionBlurState,
            )
        }
    }
}
