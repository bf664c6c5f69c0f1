package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.legal.LegalDocument

/**
 * First-run onboarding modal for Poly+.
 *
 * It steps through the terms, look and feel, sprint, mods, motion blur, cosmetics and
 * done pages. On the terms page the continue action is only enabled once the terms
 * are accepted.
 */
class PolyPlusOnboardingScreen : ComposeScreen() {

    /**
     * Draws the centered onboarding panel for the current page, plus bottom navigation whose
     * actions depend on that page.
     */
    @Composable
    private fun BoxWithConstraintsScope.OnboardingPanel(
        scale: Float,
        panelWidth: State<Float>,
        panelHeight: State<Float>,
        pages: List<OnboardingStep>,
        maxGuiScale: Int,
        waitingForOptimization: Boolean,
        finish: () -> Unit,
        answerTerms: (Boolean) -> Unit,
        advance: () -> Unit,
        needsBlurChoice: Boolean,
        page: MutableIntState,
        legalDocument: MutableState<LegalDocument>,
        termsAccepted: MutableState<Boolean>,
        lightTheme: MutableState<Boolean>,
        uiStyle: MutableIntState,
        guiScale: MutableIntState,
        toggleSprint: MutableState<Boolean>,
        touched: Set<PluginMetadata>,
        grassMode: MutableIntState,
        fireHeight: MutableState<Float>,
        fireOpacity: MutableState<Float>,
        shieldHeight: MutableState<Float>,
        horseOpacity: MutableState<Float>,
        waveyCapes: MutableState<Boolean>,
        skinLayers: MutableState<Boolean>,
        itemOffsetX: MutableState<Float>,
        itemOffsetY: MutableState<Float>,
        itemOffsetZ: MutableState<Float>,
        itemScale: MutableState<Float>,
        gamma: MutableState<Float>,
        gammaToggled: MutableState<Boolean>,
        gammaSmooth: MutableState<Boolean>,
        blurMode: MutableIntState,
        motionBlur: MutableIntState
    ) {
        // Fixed 1920x1080 canvas, scaled by [scale]
        Box(
            Modifier.align(Alignment.Center)
                .requiredSize(1920.dp, 1080.dp)
                .graphicsLayer {
                    // graphicsLayer scales around its default center origin. The box still takes
                    // its full required 1920x1080 layout size, so the scaled canvas stays
                    // centered.
                    scaleX = scale
                    scaleY = scale
                },
            contentAlignment = Alignment.TopStart
        ) {
                // Centers the panel inside the 1920x1080 canvas. For example, a width of 1200
                // gives x = (1920 - 1200) / 2 = 360.
                Box(
                    Modifier.offset(
                            x = ((1920f - panelWidth.value) / 2f).dp,
                            y = ((1080f - panelHeight.value) / 2f).dp
                        )
                        .size(panelWidth.value.dp, panelHeight.value.dp)
                        .shadow(29.dp, PANEL_SHAPE, false, ShadowColor, ShadowColor)
                        .clip(PANEL_SHAPE)
                        .background(pageBackground.copy(alpha = 0.9f))
                        .border(BorderWidth, LocalTheme.current.borderColor, PANEL_SHAPE),
                    contentAlignment = Alignment.TopStart
                ) {
                    // page.intValue must be a valid index into pages, otherwise the list lookup
                    // throws. Every read of the current step below relies on this.
                    val step = pages[page.intValue]
                    when (step) {
                        // Callbacks are remembered once per call site and write through the state
                        // holders. Each one reads or writes the current value when it runs, not a
                        // copy captured at composition.
                        OnboardingStep.Terms -> TermsPage(
                            document = legalDocument.value,
                            accepted = termsAccepted.value,
                            onAcceptedChange = remember { { value -> termsAccepted.value = value } },
                            onDocumentChange = remember { { selectedDocument -> legalDocument.value = selectedDocument } }
                        )
                        OnboardingStep.LookAndFeel -> LookAndFeelPage(
                            lightTheme = lightTheme.value,
                            onLightThemeChange = remember { { value -> lightTheme.value = value } },
                            style = uiStyle.intValue,
                            onStyleChange = remember { { value -> uiStyle.intValue = value } },
                            guiScale = guiScale.intValue,
                            maxGuiScale = maxGuiScale,
                            onGuiScaleChange = remember { { value -> guiScale.intValue = value } }
                        )
                        OnboardingStep.Sprint -> SprintPage(
                            value = toggleSprint.value,
                            onChange = remember { { value -> toggleSprint.value = value } }
                        )
                        is OnboardingStep.Mods -> {
                            Header("Continuing with", "Mods")
                            // The row is sized to the number of cards in this Mods step.
                            ModCardRow(step.cards.size) {
                                modCardsContent(step, touched, grassMode, fireHeight, fireOpacity, shieldHeight, horseOpacity, waveyCapes, skinLayers, itemOffsetX, itemOffsetY, itemOffsetZ, itemScale, gamma, gammaToggled, gammaSmooth)
                            }
                        }
                        OnboardingStep.MotionBlur -> {
                            // While optimization is pending, this page shows OptimizingPage
                            // instead of the blur choices.
                            if (!waitingForOptimization) {
                                MotionBlurPage(
                                    blur = blurMode.intValue,
                                    onBlurChange = remember { { value -> blurMode.intValue = value } },
                                    motionLevel = motionBlur.intValue,
                                    onMotionLevelChange = remember { { value -> motionBlur.intValue = value } }
                                )
                            } else OptimizingPage()
                        }
                        // Keyed on finish so the remembered callback picks up a new finish.
                        // Onboarding is finished before the cosmetics screen is opened.
                        OnboardingStep.Cosmetics -> CosmeticsPage(
                            onRefresh = remember { { PolyPlusClient.refreshCosmetics() } },
                            onOpen = remember(finish) { { finish(); PolyPlusOneConfigIntegration.openCosmetics() } }
                        )
                        OnboardingStep.Done -> DonePage()
                    }

                    val isTerms = pages[page.intValue] == OnboardingStep.Terms
                    // Continue is blocked in three cases: while waitingForOptimization is set, on
                    // the MotionBlur page while blurMode is still -1 (no choice made yet), and on
                    // the Terms page until the terms are accepted. On Terms the buttons become
                    // Agree and Decline, which call answerTerms(true) and answerTerms(false). Back
                    // is hidden on Terms and whenever needsBlurChoice is set.
                    BottomNavigation(
                        pageIndex = page.intValue,
                        pages = pages.size,
                        finish = finish,
                        onBack = remember { { page.intValue = page.intValue - 1 } },
                        onNext = if (isTerms) remember(answerTerms) { { answerTerms(true) } } else advance,
                        canContinue = !waitingForOptimization && !(pages[page.intValue] == OnboardingStep.MotionBlur && blurMode.intValue == -1) && (!isTerms || termsAccepted.value),
                        showBack = !isTerms && !needsBlurChoice,
                        primaryNextLabel = if (isTerms) "Agree" else null,
                        secondaryNextLabel = if (isTerms) "Decline" else null,
                        onSecondaryAction = remember(answerTerms) { { answerTerms(false) } }
                    )
                }

        }
    }


}
