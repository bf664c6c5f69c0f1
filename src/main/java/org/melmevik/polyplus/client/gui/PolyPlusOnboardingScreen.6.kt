package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.math.min
import org.melmevik.oneconfig.internal.ui.components.localUiOversample
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen

class PolyPlusOnboardingScreen : ComposeScreen() {

    @Composable
    private fun composeScreen(
        maxGuiScale: Int, pages: List<OnboardingStep>, guiScaleState: MutableIntState, pageState: MutableIntState, waitingForOptimization: Boolean, finish: () -> Unit, answerTerms: (Boolean) -> Unit, advance: () -> Unit, needsBlurChoice: Boolean,
        legalDocumentState: MutableState<PolyLegalDocument?>, termsAcceptedState: MutableState<Boolean>, lightThemeState: MutableState<Boolean>, uiStyleState: MutableIntState, toggleSprintState: MutableState<Boolean>, touched: MutableSet<String>,
        grassModeState: MutableIntState, fireHeightState: MutableState<Float>, fireOpacityState: MutableState<Float>, shieldHeightState: MutableState<Float>, horseOpacityState: MutableState<Float>, waveyCapesState: MutableState<Boolean>,
        skinLayersState: MutableState<Boolean>, itemOffsetXState: MutableState<Float>, itemOffsetYState: MutableState<Float>, itemOffsetZState: MutableState<Float>,
        itemScaleState: MutableState<Float>, gammaState: MutableState<Float>, gammaToggledState: MutableState<Boolean>,
        gammaSmoothState: MutableState<Boolean>, blurModeState: MutableIntState, motionBlurState: MutableIntState
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Fits a 1920x1080 reference layout into the available space at the chosen GUI scale
            val fitScale = min(maxWidth.value / 1920f, maxHeight.value / 1080f)
            // A non-positive stored GUI scale is replaced by maxGuiScale before conversion, so
            // zero or negative values never reach guiScaleFactorFor.
            val targetScale = guiScaleFactorFor(if (guiScaleState.intValue <= 0) maxGuiScale else guiScaleState.intValue)
            // At exactly 1920x1080 with a factor of 1, this gives 1 * 1 * 1.548387 * 0.88 ≈
            // 1.3626.
            val scale = fitScale * targetScale * 1.548387f * 0.88f
            // pageState.intValue must be a valid index into pages, or this throws. Only the Terms
            // step uses the smaller panel.
            val settingsPage = pages[pageState.intValue] == OnboardingStep.Terms
            // A spring animates the width when the page changes, so readers see intermediate
            // values rather than a jump.
            val panelWidthState = animateFloatAsState(if (settingsPage) 620f else 880f, spring())
            val panelHeightState = animateFloatAsState(
                if (settingsPage) 170f else 660f,
                spring()
            )
            // Oversampling is raised only when scale exceeds 1. Smaller scales leave the inherited
            // value unchanged, so it is never reduced here.
            CompositionLocalProvider(
                localUiOversample provides (localUiOversample.current * scale.coerceAtLeast(1f)),
                LocalPanelWidth provides panelWidthState.value,
                LocalPanelHeight provides panelHeightState.value
            ) {
                composeProvidedContent(
                    this, scale, panelWidthState, panelHeightState, pages, maxGuiScale, waitingForOptimization, finish,
                    answerTerms, advance, needsBlurChoice, pageState, legalDocumentState, termsAcceptedState, lightThemeState,
                    uiStyleState, guiScaleState, toggleSprintState, touched, grassModeState, fireHeightState, fireOpacityState,
                    shieldHeightState, horseOpacityState, waveyCapesState, skinLayersState, itemOffsetXState, itemOffsetYState,
                    itemOffsetZState, itemScaleState, gammaState, gammaToggledState, gammaSmoothState, blurModeState, motionBlurState
                )
            }
        }
    }
}
