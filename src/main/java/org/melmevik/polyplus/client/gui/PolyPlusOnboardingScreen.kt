/*
 * Runs the first-run onboarding as a Compose screen drawn over the blurred title panorama, and
 * turns the player's answers into saved config. `compose()` decides once, from privacy consent,
 * the config and the installed mods, which steps apply, and builds a fixed page list from them. It
 * also builds a set of remembered state holders seeded from the mods' current values or the stored
 * config. The pages read and write those holders, and several mod cards also push values to the
 * mods live. Next walks a page index, and Next on the last page runs `applyOnboardingChoices`,
 * which writes and saves the config, applies it and opens the Poly+ menu screen; answering the
 * terms records privacy consent before the step advances.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.mojang.blaze3d.platform.InputConstants
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.oneconfig.internal.ui.components.localUiOversample
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.Theme
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.AdaptiveBlurDefaults
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.features.OnboardingFeatures.ModCard
import org.melmevik.polyplus.client.legal.LegalDocument
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * First-run onboarding modal for Poly+.
 *
 * It steps through the terms, look and feel, sprint, mods, motion blur, cosmetics and
 * done pages. On the terms page the continue action is only enabled once the terms
 * are accepted.
 */
class PolyPlusOnboardingScreen : ComposeScreen(ComposeScreen.RenderMode.CONTINUOUS) {
    private var firstFrameDrawn = false

    /**
     * Returning false means Escape is not treated as a request to close this screen, so onboarding
     * is only left through its own navigation.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    /**
     * Keys are consumed only while `OnboardingKeyCapture.pending` holds a capture callback. Escape
     * is handed to that callback as null, and any other key as a keyboard `InputConstants.Key`.
     * With no pending capture this returns false and the key is left to the default handling.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        val capture = OnboardingKeyCapture.pending ?: return false
        capture(if (key == InputConstants.KEY_ESCAPE) null else InputConstants.Type.KEYBOARD.getOrCreate(key))
        return true
    }

    /**
     * Left empty because `extractRenderState` queues the menu background and the panorama itself
     * before the Compose content.
     */
    override fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
    }

    /**
     * The menu background pass is queued and the panorama is extracted at the full screen size
     * before the blur request. The Compose content from `super` comes after that request, so the
     * panel is extracted above the blurred backdrop. Moving the `super` call earlier would put the
     * UI before the blur request.
     */
    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        MenuBackgroundPass.enqueue(true)
        Minecraft.getInstance().gameRenderer.panorama().extractRenderState(ctx, width, height)
        ctx.blurBeforeThisStratum()
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
    }

    /**
     * Each `remember { }` here runs once for the lifetime of this composition. The flags, the mod
     * reads and the page list therefore stay fixed for the whole run, even though `finish` later
     * changes the config they were read from.
     */
    @Composable
    override fun compose() {
        // True when privacy consent still has to be asked, which puts the terms page first.
        val needsTerms = remember { PrivacyConsent.needsPrompt() }
        // The look and feel and sprint steps belong to a player who has not completed onboarding
        // before.
        val needsSettings = remember { !PolyPlusConfig.onboardingCompleted }
        val needsModSettings = remember { OnboardingFeatures.needsModSettingsChoice() }
        val needsBlurChoice = remember { OnboardingFeatures.needsMotionBlurChoice() }
        // The mods pages need both a reason to ask (first run, or a pending mod settings choice)
        // and `modsPageAvailable`. The same flag later decides whether `applyOnboardingChoices`
        // writes any mod card values.
        val showsModSettings = remember { (needsSettings || needsModSettings) && OnboardingFeatures.modsPageAvailable }
        // Values reported by the installed mods seed the controls below, falling back to the config.
        val modReads = remember { ModReads.read(showsModSettings) }
        // Mod cards that are new since the last answered mod settings version.
        val offeredCards = remember {
            // The cards are measured against the stored `onboardingModSettingsVersion`, which
            // `applyOnboardingChoices` raises at the end of a run.
            OnboardingFeatures.newModCards(PolyPlusConfig.onboardingModSettingsVersion, modReads.cards)
        }
        // Not remembered, but it is read only inside the remembered page list below, so its value
        // from the first composition is the one used.
        val sprintStep = needsSettings && OnboardingFeatures.polySprintAvailable
        // The order here is the order shown. With terms and settings needed, sprint available,
        // three offered cards and a blur choice, the list is Terms, LookAndFeel, Sprint,
        // Mods(first two cards), Mods(third card), MotionBlur, Done, which is seven pages. When no
        // condition holds, `ifEmpty` leaves a single Done page, so index 0 is always valid.
        val pages = remember {
            buildList {
                if (needsTerms) add(OnboardingStep.Terms)
                if (needsSettings) add(OnboardingStep.LookAndFeel)
                if (showsModSettings) {
                    if (sprintStep) add(OnboardingStep.Sprint)
                    // Two mod cards per page.
                    for (chunk in offeredCards.chunked(2)) add(OnboardingStep.Mods(chunk))
                }
                // Added after the mods pages whenever a motion blur choice is pending, even if
                // nothing else is asked.
                if (needsBlurChoice) add(OnboardingStep.MotionBlur)
                // Done is added only when settings or mod settings are asked. A run that only
                // covers the terms, or only motion blur, ends on that page, and its Next runs
                // `finish`.
                if (needsSettings || needsModSettings) add(OnboardingStep.Done)
            }.ifEmpty { listOf(OnboardingStep.Done) }
        }
        // Index into `pages`. `advancePage` raises it by one or calls `finish` on the last page,
        // and the back action lowers it by one.
        val pageState = remember { mutableIntStateOf(0) }
        // The legal document chosen on the terms page. `recordPrivacyChoice` reads its versions
        // when the terms are answered.
        val legalDocumentState = remember { mutableStateOf<LegalDocument?>(null) }
        // Starts false, so Agree stays disabled until the terms page sets it to true.
        val termsAcceptedState = remember { mutableStateOf(false) }
        val lightThemeState = remember { mutableStateOf(PolyPlusConfig.onboardingLightTheme) }
        val uiStyleState = remember { mutableIntStateOf(PolyPlusConfig.onboardingUiStyle) }
        val toggleSprintState = remember { mutableStateOf(PolyPlusConfig.onboardingToggleSprint) }
        // A value reported by the installed mod wins over the stored config; the config value is
        // used only when the read is null. The same rule seeds every mod card state down to the
        // item scale.
        val grassModeState = remember { mutableIntStateOf(modReads.grass ?: PolyPlusConfig.onboardingBetterGrassMode) }
        val fireHeightState = remember { mutableStateOf(modReads.fireHeight ?: PolyPlusConfig.onboardingFireOverlayHeight) }
        val fireOpacityState = remember { mutableStateOf(modReads.fireOpacity ?: PolyPlusConfig.onboardingFireOverlayOpacity) }
        val shieldHeightState = remember { mutableStateOf(modReads.shield ?: PolyPlusConfig.onboardingShieldHeight) }
        val horseOpacityState = remember { mutableStateOf(modReads.horse ?: PolyPlusConfig.onboardingHorseOpacity) }
        val waveyCapesState = remember { mutableStateOf(modReads.capes ?: PolyPlusConfig.onboardingWaveyCapes) }
        val skinLayersState = remember { mutableStateOf(modReads.layers ?: PolyPlusConfig.onboardingSkinLayers) }
        // Both gamma values pass through `clampGamma` whichever source they came from.
        val gammaState = remember { mutableStateOf(clampGamma(modReads.gamma ?: PolyPlusConfig.onboardingGamma)) }
        val gammaToggledState = remember {
            mutableStateOf(clampGamma(modReads.gammaToggled ?: PolyPlusConfig.onboardingGammaToggled))
        }
        val gammaSmoothState = remember { mutableStateOf(modReads.gammaSmooth ?: PolyPlusConfig.onboardingGammaSmooth) }
        val itemOffsetXState = remember { mutableStateOf(modReads.itemX ?: PolyPlusConfig.onboardingItemOffsetX) }
        val itemOffsetYState = remember { mutableStateOf(modReads.itemY ?: PolyPlusConfig.onboardingItemOffsetY) }
        val itemOffsetZState = remember { mutableStateOf(modReads.itemZ ?: PolyPlusConfig.onboardingItemOffsetZ) }
        val itemScaleState = remember { mutableStateOf(modReads.itemScale ?: PolyPlusConfig.onboardingItemScale) }
        // The set of mod cards the player has changed in this run. It is passed to
        // `settledAfterRun` when finishing, and the card callbacks in `modCardRow` check it before
        // writing to the mods live.
        val touched = remember { mutableSetOf<ModCard>() }
        // The stored level is forced into 1..10, so a stored 0 shows as 1 and 15 shows as 10.
        val motionBlurState = remember { mutableIntStateOf(PolyPlusConfig.onboardingMotionBlur.coerceIn(1, 10)) }
        // -1 means no blur mode has been picked yet. While it is -1, Next is disabled on the
        // motion blur page, and `applyOnboardingChoices` stores no blur settings.
        val blurModeState = remember { mutableIntStateOf(-1) }
        val maxGuiScale = remember { OnboardingFeatures.maxGuiScale() }
        // The current game GUI scale is clamped to 0..`maxGuiScale`. A value of 0 or below is
        // later read by `composeScreen` as meaning `maxGuiScale`.
        val guiScaleState = remember { mutableIntStateOf(Minecraft.getInstance().options.guiScale().get().coerceIn(0, maxGuiScale)) }

        // The values are read here so that `LaunchedEffect` is keyed on them. It runs once on the
        // first composition and runs again whenever the theme or the UI style changes.
        val lightTheme = lightThemeState.value
        val uiStyle = uiStyleState.intValue
        LaunchedEffect(lightTheme, uiStyle) {
            applyOnboardingEffect(needsSettings, lightThemeState, uiStyleState)
        }

        // Each state holder is captured rather than its value, so `finish` applies what the pages
        // show at the moment it is called. It is called from the last page's Next and from the
        // cosmetics page.
        val finish = {
            applyOnboardingChoices(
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
        // The document state is read at the time of the answer, not when this lambda is built.
        val recordLegalChoice: (Boolean) -> Unit = { accepted -> legalDocumentState.recordPrivacyChoice(accepted) }
        // A single shared action for Next on every page except the terms page.
        val advance = { pageState.advancePage(pages, finish) }
        // Agree and Decline both record the answer first and then advance, so declining the terms
        // still moves on to the next page.
        val answerTerms: (Boolean) -> Unit = { accepted -> recordChoiceAndAdvance(recordLegalChoice, advance, accepted) }

        // `Theme` wraps the whole tree, so `LocalTheme.current` (used for the panel border)
        // resolves inside it.
        Theme {
            composeScreen(
                maxGuiScale, pages, guiScaleState, pageState, waitingForOptimization, finish, answerTerms,
                advance, needsBlurChoice, legalDocumentState, termsAcceptedState, lightThemeState,
                uiStyleState, toggleSprintState, touched, grassModeState, fireHeightState, fireOpacityState,
                shieldHeightState, horseOpacityState, waveyCapesState, skinLayersState, itemOffsetXState,
                itemOffsetYState, itemOffsetZState, itemScaleState, gammaState, gammaToggledState,
                gammaSmoothState, blurModeState, motionBlurState,
            )
        }
    }

    /**
     * Shows the chosen theme and UI style at once, while the look and feel is being chosen.
     */
    private fun applyOnboardingEffect(needsSettings: Boolean, lightTheme: MutableState<Boolean>, uiStyle: MutableIntState) {
        // With `needsSettings` false the look and feel page is never shown, so the current theme
        // is left as it is.
        if (needsSettings) OnboardingFeatures.applyTheme(readLightTheme(lightTheme), readUiStyle(uiStyle))
    }

    // Cards offered in this run take the chosen value; all others keep the stored one.
    private fun <T> chooseValue(
        offeredCards: List<OnboardingFeatures.ModCard>,
        card: OnboardingFeatures.ModCard,
        value: T,
        stored: T
    ): T = if (offeredCards.contains(card)) value else stored

    /**
     * Passes through to `OnboardingFeatures.settledAfterRun` in that call's own argument order.
     * `current` is the settled flag already stored for the card, and `startedAtVersion` is the mod
     * settings version from before this run.
     */
    private fun isSettled(
        offeredCards: List<OnboardingFeatures.ModCard>,
        available: List<OnboardingFeatures.ModCard>,
        touched: MutableSet<OnboardingFeatures.ModCard>,
        startedAtVersion: Int,
        card: OnboardingFeatures.ModCard,
        current: Boolean
    ): Boolean = OnboardingFeatures.settledAfterRun(
        card,
        offeredCards,
        available,
        touched,
        current,
        startedAtVersion
    )

    private fun readPanelWidth(panelWidth: State<Float>): Float = panelWidth.value

    private fun readPanelHeight(panelHeight: State<Float>): Float = panelHeight.value

    private fun readPage(page: MutableIntState): Int = page.intValue

    private fun writePage(page: MutableIntState, value: Int) {
        page.intValue = value
    }

    private fun readLegalDocument(legalDocument: MutableState<LegalDocument?>): LegalDocument? =
        legalDocument.value

    private fun writeLegalDocument(
        legalDocument: MutableState<LegalDocument?>,
        value: LegalDocument?
    ) {
        legalDocument.value = value
    }

    private fun readTermsAccepted(termsAccepted: MutableState<Boolean>): Boolean =
        termsAccepted.value

    private fun writeTermsAccepted(termsAccepted: MutableState<Boolean>, value: Boolean) {
        termsAccepted.value = value
    }

    internal fun readLightTheme(lightTheme: MutableState<Boolean>): Boolean =
        lightTheme.value

    private fun writeLightTheme(lightTheme: MutableState<Boolean>, value: Boolean) {
        lightTheme.value = value
    }

    internal fun readUiStyle(uiStyle: MutableIntState): Int = uiStyle.intValue

    private fun writeUiStyle(uiStyle: MutableIntState, value: Int) {
        uiStyle.intValue = value
    }

    private fun readToggleSprint(toggleSprint: MutableState<Boolean>): Boolean =
        toggleSprint.value

    private fun writeToggleSprint(
        toggleSprint: MutableState<Boolean>,
        value: Boolean
    ) {
        toggleSprint.value = value
    }

    private fun readGrassMode(grassMode: MutableIntState): Int = grassMode.intValue

    private fun writeGrassMode(grassMode: MutableIntState, value: Int) {
        grassMode.intValue = value
    }

    private fun readFireHeight(fireHeight: MutableState<Double>): Double =
        fireHeight.value

    private fun writeFireHeight(fireHeight: MutableState<Double>, value: Double) {
        fireHeight.value = value
    }

    private fun readFireOpacity(fireOpacity: MutableState<Float>): Float =
        fireOpacity.value

    private fun writeFireOpacity(fireOpacity: MutableState<Float>, value: Float) {
        fireOpacity.value = value
    }

    private fun readShieldHeight(shieldHeight: MutableState<Float>): Float =
        shieldHeight.value

    private fun writeShieldHeight(shieldHeight: MutableState<Float>, value: Float) {
        shieldHeight.value = value
    }

    private fun readHorseOpacity(horseOpacity: MutableState<Float>): Float =
        horseOpacity.value

    private fun writeHorseOpacity(horseOpacity: MutableState<Float>, value: Float) {
        horseOpacity.value = value
    }

    private fun readWaveyCapes(waveyCapes: MutableState<Boolean>): Boolean =
        waveyCapes.value

    private fun writeWaveyCapes(waveyCapes: MutableState<Boolean>, value: Boolean) {
        waveyCapes.value = value
    }

    private fun readSkinLayers(skinLayers: MutableState<Boolean>): Boolean =
        skinLayers.value

    private fun writeSkinLayers(skinLayers: MutableState<Boolean>, value: Boolean) {
        skinLayers.value = value
    }

    private fun readGamma(gamma: MutableState<Float>): Float = gamma.value

    private fun writeGamma(gamma: MutableState<Float>, value: Float) {
        gamma.value = value
    }

    private fun readGammaToggled(gammaToggled: MutableState<Float>): Float =
        gammaToggled.value

    private fun writeGammaToggled(gammaToggled: MutableState<Float>, value: Float) {
        gammaToggled.value = value
    }

    private fun readGammaSmooth(gammaSmooth: MutableState<Boolean>): Boolean =
        gammaSmooth.value

    private fun writeGammaSmooth(gammaSmooth: MutableState<Boolean>, value: Boolean) {
        gammaSmooth.value = value
    }

    private fun readItemOffsetX(itemOffsetX: MutableState<Float>): Float =
        itemOffsetX.value

    private fun writeItemOffsetX(itemOffsetX: MutableState<Float>, value: Float) {
        itemOffsetX.value = value
    }

    private fun readItemOffsetY(itemOffsetY: MutableState<Float>): Float =
        itemOffsetY.value

    private fun writeItemOffsetY(itemOffsetY: MutableState<Float>, value: Float) {
        itemOffsetY.value = value
    }

    private fun readItemOffsetZ(itemOffsetZ: MutableState<Float>): Float =
        itemOffsetZ.value

    private fun writeItemOffsetZ(itemOffsetZ: MutableState<Float>, value: Float) {
        itemOffsetZ.value = value
    }

    private fun readItemScale(itemScale: MutableState<Float>): Float =
        itemScale.value

    private fun writeItemScale(itemScale: MutableState<Float>, value: Float) {
        itemScale.value = value
    }

    private fun <T> markTouched(
        touched: MutableSet<OnboardingFeatures.ModCard>,
        card: OnboardingFeatures.ModCard,
        before: T,
        after: T
    ) {
        if (before != after) touched.add(card)
    }

    private fun readMotionBlur(motionBlur: MutableIntState): Int = motionBlur.intValue

    private fun writeMotionBlur(motionBlur: MutableIntState, value: Int) {
        motionBlur.intValue = value
    }

    private fun readBlurMode(blurMode: MutableIntState): Int = blurMode.intValue

    private fun writeBlurMode(blurMode: MutableIntState, value: Int) {
        blurMode.intValue = value
    }

    private fun readGuiScale(guiScale: MutableIntState): Int = guiScale.intValue

    private fun writeGuiScale(guiScale: MutableIntState, value: Int) {
        guiScale.intValue = value
    }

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
        // The look and feel choices and toggle sprint are stored only when those pages were part
        // of this run. Otherwise the stored values stay as they are.
        if (needsSettings) {
            PolyPlusConfig.onboardingLightTheme = lightTheme.value
            PolyPlusConfig.onboardingUiStyle = uiStyle.value
            PolyPlusConfig.onboardingGuiScale = guiScale.value
            PolyPlusConfig.onboardingToggleSprint = toggleSprint.value
        }

        // Mod card values are written only when the mods pages were part of the run.
        if (showsModSettings) {
            // Captured before any write in this block, because the version is replaced at its end
            // and every `isSettled` call needs the old value.
            val startedAtVersion = PolyPlusConfig.onboardingModSettingsVersion
            // Each card field hands chooseValue() its card, the value from the page and the value
            // already stored, so whether the page value is kept per card is decided there.
            PolyPlusConfig.onboardingBetterGrassMode = chooseValue(offeredCards, ModCard.GRASS, grassMode.value, PolyPlusConfig.onboardingBetterGrassMode)
            // Height and opacity both go through the FIRE_OVERLAY card, so either both take the
            // page values or both keep the stored ones. For example, with offered cards [GRASS,
            // GAMMA], the grass mode and all three gamma fields take the page values, and the
            // fire, shield, mount, capes, skin layer and item fields are written back unchanged.
            PolyPlusConfig.onboardingFireOverlayHeight = chooseValue(offeredCards, ModCard.FIRE_OVERLAY, fireHeight.value, PolyPlusConfig.onboardingFireOverlayHeight)
            PolyPlusConfig.onboardingFireOverlayOpacity = chooseValue(offeredCards, ModCard.FIRE_OVERLAY, fireOpacity.value, PolyPlusConfig.onboardingFireOverlayOpacity)
            PolyPlusConfig.onboardingShieldHeight = chooseValue(offeredCards, ModCard.SHIELD_HEIGHT, shieldHeight.value, PolyPlusConfig.onboardingShieldHeight)
            PolyPlusConfig.onboardingHorseOpacity = chooseValue(offeredCards, ModCard.MOUNT, horseOpacity.value, PolyPlusConfig.onboardingHorseOpacity)
            PolyPlusConfig.onboardingWaveyCapes = chooseValue(offeredCards, ModCard.CAPES, waveyCapes.value, PolyPlusConfig.onboardingWaveyCapes)
            PolyPlusConfig.onboardingSkinLayers = chooseValue(offeredCards, ModCard.SKIN_LAYERS, skinLayers.value, PolyPlusConfig.onboardingSkinLayers)
            PolyPlusConfig.onboardingGamma = chooseValue(offeredCards, ModCard.GAMMA, gamma.value, PolyPlusConfig.onboardingGamma)
            PolyPlusConfig.onboardingGammaToggled = chooseValue(offeredCards, ModCard.GAMMA, gammaToggled.value, PolyPlusConfig.onboardingGammaToggled)
            PolyPlusConfig.onboardingGammaSmooth = chooseValue(offeredCards, ModCard.GAMMA, gammaSmooth.value, PolyPlusConfig.onboardingGammaSmooth)
            PolyPlusConfig.onboardingItemOffsetX = chooseValue(offeredCards, ModCard.ITEM, itemOffsetX.value, PolyPlusConfig.onboardingItemOffsetX)
            PolyPlusConfig.onboardingItemOffsetY = chooseValue(offeredCards, ModCard.ITEM, itemOffsetY.value, PolyPlusConfig.onboardingItemOffsetY)
            PolyPlusConfig.onboardingItemOffsetZ = chooseValue(offeredCards, ModCard.ITEM, itemOffsetZ.value, PolyPlusConfig.onboardingItemOffsetZ)
            PolyPlusConfig.onboardingItemScale = chooseValue(offeredCards, ModCard.ITEM, itemScale.value, PolyPlusConfig.onboardingItemScale)

            // One snapshot of the available cards is shared by all isSettled() calls and the version
            // step, so they all judge against the same set.
            val availableKinds = OnboardingFeatures.availableCards
            PolyPlusConfig.onboardingBetterGrassSettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.GRASS, PolyPlusConfig.onboardingBetterGrassSettled)
            PolyPlusConfig.onboardingFireOverlaySettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.FIRE_OVERLAY, PolyPlusConfig.onboardingFireOverlaySettled)
            PolyPlusConfig.onboardingShieldHeightSettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.SHIELD_HEIGHT, PolyPlusConfig.onboardingShieldHeightSettled)
            PolyPlusConfig.onboardingMountOpacitySettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.MOUNT, PolyPlusConfig.onboardingMountOpacitySettled)
            PolyPlusConfig.onboardingWaveyCapesSettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.CAPES, PolyPlusConfig.onboardingWaveyCapesSettled)
            PolyPlusConfig.onboardingSkinLayersSettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.SKIN_LAYERS, PolyPlusConfig.onboardingSkinLayersSettled)
            PolyPlusConfig.onboardingGammaSettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.GAMMA, PolyPlusConfig.onboardingGammaSettled)
            PolyPlusConfig.onboardingItemPositionsSettled = isSettled(offeredCards, availableKinds, touched, startedAtVersion, ModCard.ITEM, PolyPlusConfig.onboardingItemPositionsSettled)
            // Written last in this block, after every isSettled() call has used startedAtVersion.
            PolyPlusConfig.onboardingModSettingsVersion = OnboardingFeatures.completedModSettingsVersion(startedAtVersion, availableKinds)
        }

        // Blur settings are stored only when the choice was asked and a mode was actually picked.
        if (needsBlurChoice && blurMode.value != -1) {
            // -1 means no blur mode was picked, so nothing is stored.
            PolyPlusConfig.onboardingMotionBlurMode = blurMode.value
            PolyPlusConfig.onboardingMotionBlur = motionBlur.value
            // The adaptive blur flag is set and the Poly+ blur flag is cleared in the same step as
            // storing the choice.
            PolyPlusConfig.onboardingPolyBlurApplied = false
            PolyPlusConfig.adaptiveBlurApplied = true
        }
        // Set on every finish, including a run that only showed the terms, and the same `save()`
        // call then persists every write above.
        PolyPlusConfig.onboardingCompleted = true
        PolyPlusConfig.save()

        // A run that included the settings pages applies everything through `applySavedSettings`.
        // Otherwise only the parts asked in this run are applied: the mod settings, the motion
        // blur, both, or neither.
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
     * Reads the document that the terms page currently holds. If none is set, both versions passed
     * to `PrivacyConsent.accept` are 0. After an accept or a decline, enforcement is synced with
     * the config and then applied, in that order.
     */
    private fun MutableState<LegalDocument?>.recordPrivacyChoice(accepted: Boolean) {
        val document = value
        if (accepted) {
            PrivacyConsent.accept(
                document?.version ?: 0,
                document?.resolvedPrivacyVersion ?: 0,
            )
        } else {
            PrivacyConsent.decline()
        }
        PrivacyEnforcement.syncConfig()
        PrivacyEnforcement.apply()
    }

    /**
     * The last page finishes instead of moving on. With three pages, Next at index 2 calls
     * `finish` and the index stays at 2. Because `pages` always has at least one entry,
     * `lastIndex` is never negative.
     */
    private fun MutableIntState.advancePage(steps: List<*>, finish: () -> Unit) {
        if (value == steps.lastIndex) {
            finish()
        } else {
            value = value + 1
        }
    }

    /**
     * The consent is recorded and enforced before the page changes. On a one-page run this happens
     * before `finish` writes and saves the config.
     */
    private fun recordChoiceAndAdvance(recordLegalChoice: (Boolean) -> Unit, advance: () -> Unit, accepted: Boolean) {
        recordLegalChoice(accepted)
        advance()
    }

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
        // markTouched() is given the old value before it is replaced, so it sees both the previous and
        // the new value; every change* helper below keeps this order.
        markTouched(touched, ModCard.GRASS, value, mode)
        value = mode
    }

    private fun MutableState<Double>.changeFireHeight(touched: MutableSet<ModCard>, height: Double) {
        markTouched(touched, ModCard.FIRE_OVERLAY, value, height)
        value = height
    }

    private fun MutableState<Float>.changeFireOpacity(touched: MutableSet<ModCard>, opacity: Float) {
        markTouched(touched, ModCard.FIRE_OVERLAY, value, opacity)
        value = opacity
    }

    private fun MutableState<Float>.changeShieldHeight(touched: MutableSet<ModCard>, height: Float) {
        markTouched(touched, ModCard.SHIELD_HEIGHT, value, height)
        value = height
    }

    private fun MutableState<Float>.changeHorseOpacity(touched: MutableSet<ModCard>, opacity: Float) {
        markTouched(touched, ModCard.MOUNT, value, opacity)
        value = opacity
    }

    private fun MutableState<Boolean>.changeWaveyCapes(touched: MutableSet<ModCard>, enabled: Boolean) {
        markTouched(touched, ModCard.CAPES, value, enabled)
        value = enabled
    }

    private fun MutableState<Boolean>.changeSkinLayers(touched: MutableSet<ModCard>, enabled: Boolean) {
        markTouched(touched, ModCard.SKIN_LAYERS, value, enabled)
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
        markTouched(touched, ModCard.ITEM, value, scale)
        value = scale
    }

    private fun MutableState<Float>.changeGamma(touched: MutableSet<ModCard>, gamma: Float) {
        markTouched(touched, ModCard.GAMMA, value, gamma)
        value = gamma
    }

    private fun MutableState<Float>.changeGammaToggled(touched: MutableSet<ModCard>, gamma: Float) {
        markTouched(touched, ModCard.GAMMA, value, gamma)
        value = gamma
    }

    private fun MutableState<Boolean>.changeGammaSmooth(touched: MutableSet<ModCard>, smooth: Boolean) {
        markTouched(touched, ModCard.GAMMA, value, smooth)
        value = smooth
    }

    /**
     * Draws the fixed-size canvas, the panel centred in it, the content for the current step and
     * the bottom navigation. It only reads the state holders passed in and writes them through the
     * page callbacks.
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
        legalDocument: MutableState<LegalDocument?>,
        termsAccepted: MutableState<Boolean>,
        lightTheme: MutableState<Boolean>,
        uiStyle: MutableIntState,
        guiScale: MutableIntState,
        toggleSprint: MutableState<Boolean>,
        touched: Set<ModCard>,
        grassMode: MutableIntState,
        fireHeight: MutableState<Double>,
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
        gammaToggled: MutableState<Float>,
        gammaSmooth: MutableState<Boolean>,
        blurMode: MutableIntState,
        motionBlur: MutableIntState
    ) {
        // Fixed 1920x1080 canvas, scaled by [scale]
        Box(
            Modifier.align(Alignment.Center)
                .requiredSize(1920.dp, 1080.dp)
                .graphicsLayer {
                    // `requiredSize` keeps the layout at 1920x1080 whatever space the parent
                    // offers. The scale is applied in the graphics layer, so only drawing shrinks
                    // or grows, while the positions below are computed in canvas units.
                    scaleX = scale
                    scaleY = scale
                },
            contentAlignment = Alignment.TopStart
        ) {
                // The panel is centred by offsetting it by half the free space. For the 620x170
                // terms panel the offset is (650, 455); for the 880x660 panel it is (520, 210).
                // The size is read on every animation frame, so the panel stays centred while it
                // resizes.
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
                    // The page index selects the step. The index always stays within `pages`
                    // because Next finishes on the last page rather than going past it.
                    val step = pages[page.intValue]
                    when (step) {
                        // The callbacks are remembered so the same lambda instances are handed to
                        // the page on each recomposition. Each one only writes its state holder.
                        OnboardingStep.Terms -> TermsPage(
                            document = legalDocument.value,
                            accepted = termsAccepted.value,
                            onAcceptedChange = remember { { value -> termsAccepted.value = value } },
                            onDocumentChange = remember { { selectedDocument -> legalDocument.value = selectedDocument } }
                        )
                        // The theme and style written here re-trigger the `LaunchedEffect` in
                        // `compose()`, which applies them at once. The GUI scale is kept only in
                        // state until `finish` stores it.
                        OnboardingStep.LookAndFeel -> LookAndFeelPage(
                            lightTheme = lightTheme.value,
                            onLightThemeChange = remember { { value -> lightTheme.value = value } },
                            style = uiStyle.intValue,
                            onStyleChange = remember { { value -> uiStyle.intValue = value } },
                            guiScale = guiScale.intValue,
                            maxGuiScale = maxGuiScale,
                            onGuiScaleChange = remember { { value -> guiScale.intValue = value } }
                        )
                        // Only the state changes here; the choice reaches the config when `finish`
                        // runs with `needsSettings` true.
                        OnboardingStep.Sprint -> SprintPage(
                            value = toggleSprint.value,
                            onChange = remember { { value -> toggleSprint.value = value } }
                        )
                        is OnboardingStep.Mods -> {
                            // Each Mods step holds one or two cards, from `chunked(2)` in
                            // `compose()`.
                            Header("Continuing with", "Mods")
                            // The row is told how many cards it holds, so it can lay out a single
                            // card differently from a pair.
                            ModCardRow(step.cards.size) {
                                modCardRow(step, touched, grassMode, fireHeight, fireOpacity, shieldHeight, horseOpacity, waveyCapes, skinLayers, itemOffsetX, itemOffsetY, itemOffsetZ, itemScale, gamma, gammaToggled, gammaSmooth)
                            }
                        }
                        OnboardingStep.MotionBlur -> {
                            // Until the adaptive blur defaults have been sampled, the optimizing
                            // page stands in for the blur choices. `canContinue` below is false
                            // for that whole time.
                            if (!waitingForOptimization) {
                                MotionBlurPage(
                                    blur = blurMode.intValue,
                                    onBlurChange = remember { { value -> blurMode.intValue = value } },
                                    motionLevel = motionBlur.intValue,
                                    onMotionLevelChange = remember { { value -> motionBlur.intValue = value } }
                                )
                            } else OptimizingPage()
                        }
                        // `onOpen` calls `finish` first, which saves the choices and sets the
                        // Poly+ menu screen, and only then opens cosmetics. The lambda is
                        // remembered with `finish` as its key.
                        OnboardingStep.Cosmetics -> CosmeticsPage(
                            onRefresh = remember { { PolyPlusClient.refreshCosmetics() } },
                            onOpen = remember(finish) { { finish(); PolyPlusOneConfigIntegration.openCosmetics() } }
                        )
                        // The done page only shows content; leaving it goes through Next, which on
                        // the last page calls `finish`.
                        OnboardingStep.Done -> DonePage()
                    }

                    // The terms page swaps in its own labels and actions: Agree answers true, and
                    // Decline, the secondary action, answers false.
                    val isTerms = pages[page.intValue] == OnboardingStep.Terms
                    // Next is disabled while optimizing, on the motion blur page until a mode is
                    // picked, and on the terms page until the terms are accepted. For example, on
                    // the blur page with `blurMode` at -1, `canContinue` is false even once
                    // sampling is done. Back is hidden on the terms page, and on every page
                    // whenever a blur choice is pending.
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

    /**
     * Works out the canvas scale from the window size and the chosen GUI scale, animates the panel
     * size, and provides the oversample factor and the panel size to everything inside the panel.
     */
    @Composable
    private fun composeScreen(
        maxGuiScale: Int, pages: List<OnboardingStep>, guiScaleState: MutableIntState, pageState: MutableIntState, waitingForOptimization: Boolean, finish: () -> Unit, answerTerms: (Boolean) -> Unit, advance: () -> Unit, needsBlurChoice: Boolean,
        legalDocumentState: MutableState<LegalDocument?>, termsAcceptedState: MutableState<Boolean>, lightThemeState: MutableState<Boolean>, uiStyleState: MutableIntState, toggleSprintState: MutableState<Boolean>, touched: MutableSet<ModCard>,
        grassModeState: MutableIntState, fireHeightState: MutableState<Double>, fireOpacityState: MutableState<Float>, shieldHeightState: MutableState<Float>, horseOpacityState: MutableState<Float>, waveyCapesState: MutableState<Boolean>,
        skinLayersState: MutableState<Boolean>, itemOffsetXState: MutableState<Float>, itemOffsetYState: MutableState<Float>, itemOffsetZState: MutableState<Float>,
        itemScaleState: MutableState<Float>, gammaState: MutableState<Float>, gammaToggledState: MutableState<Float>,
        gammaSmoothState: MutableState<Boolean>, blurModeState: MutableIntState, motionBlurState: MutableIntState
    ) {
        // `maxWidth` and `maxHeight` come from the constraints the screen gives this box, and they
        // are read in dp.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Fits a 1920x1080 reference layout into the available space at the chosen GUI scale
            val fitScale = min(maxWidth.value / 1920f, maxHeight.value / 1080f)
            // A GUI scale of 0 or below is treated as `maxGuiScale` before the factor is looked
            // up.
            val targetScale = guiScaleFactorFor(if (guiScaleState.intValue <= 0) maxGuiScale else guiScaleState.intValue)
            // The canvas is fitted to whichever axis is tighter. In a 960x540 dp window,
            // `fitScale` is 0.5. With a factor of 1 from `guiScaleFactorFor`, the scale is 0.5 ×
            // 1.548387 × 0.88 ≈ 0.681. Changing the GUI scale state recomposes this at once.
            val scale = fitScale * targetScale * 1.548387f * 0.88f
            val termsPage = pages[pageState.intValue] == OnboardingStep.Terms
            // The terms page uses a short 620x170 panel and every other page uses 880x660. Leaving
            // the terms page springs between the two sizes rather than jumping.
            val panelWidthState = animateFloatAsState(if (termsPage) 620f else 880f, spring())
            val panelHeightState = animateFloatAsState(
                if (termsPage) 170f else 660f,
                spring()
            )
            // The oversample factor is multiplied by the scale only when the scale is above 1. A
            // scale of 0.681 leaves it unchanged, while a scale of 2 doubles it. The animated
            // panel size is also provided, so the pages can size themselves to the current frame.
            CompositionLocalProvider(
                localUiOversample provides (localUiOversample.current * scale.coerceAtLeast(1f)),
                LocalPanelWidth provides panelWidthState.value,
                LocalPanelHeight provides panelHeightState.value
            ) {
                // The animated sizes are passed as `State` objects rather than values, so
                // `OnboardingPanel` reads them itself while it positions the panel.
                OnboardingPanel(
                    scale, panelWidthState, panelHeightState, pages, maxGuiScale, waitingForOptimization, finish,
                    answerTerms, advance, needsBlurChoice, pageState, legalDocumentState, termsAcceptedState, lightThemeState,
                    uiStyleState, guiScaleState, toggleSprintState, touched, grassModeState, fireHeightState, fireOpacityState,
                    shieldHeightState, horseOpacityState, waveyCapesState, skinLayersState, itemOffsetXState, itemOffsetYState,
                    itemOffsetZState, itemScaleState, gammaState, gammaToggledState, gammaSmoothState, blurModeState, motionBlurState
                )
            }
        }
    }

    companion object {

        // Each callback is remembered and only rebuilt when the touched set instance changes.
        @Composable
        private fun RowScope.modCardRow(
            step: OnboardingStep.Mods,
            touched: Set<ModCard>,
            grassMode: MutableIntState,
            fireHeight: MutableState<Double>,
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
            gammaToggled: MutableState<Float>,
            gammaSmooth: MutableState<Boolean>,
        ) {
            // The cards are drawn in the order the Mods step holds them, so a two-card page shows
            // its first card first.
            step.cards.forEach { card ->
                when (card) {
                    // In every card, the local state always updates so the
                    // card shows the new value, but the feature setting is written only while that
                    // mod is absent from touched.
                    OnboardingFeatures.ModCard.GRASS -> BetterGrassCard(
                        mode = grassMode.intValue,
                        onMode = remember(touched) { { grassMode.intValue = it; if (ModCard.GRASS !in touched) OnboardingFeatures.setBetterGrassMode(it) } },
                    )
                    // Height and opacity share the single FIRE_OVERLAY flag, so touching either one stops
                    // writes for both.
                    OnboardingFeatures.ModCard.FIRE_OVERLAY -> FireOverlayCard(
                        height = fireHeight.value,
                        onHeight = remember(touched) {
                            { fireHeight.value = it; if (ModCard.FIRE_OVERLAY !in touched) OnboardingFeatures.setFireOverlayHeight(it) }
                        },
                        opacity = fireOpacity.value,
                        onOpacity = remember(touched) {
                            { fireOpacity.value = it; if (ModCard.FIRE_OVERLAY !in touched) OnboardingFeatures.setFireOverlayOpacity(it) }
                        },
                    )
                    // The card works in percent, while the feature setter receives a fraction, so
                    // 75 becomes 0.75. The stored config keeps the percent value.
                    OnboardingFeatures.ModCard.SHIELD_HEIGHT -> ShieldHeightCard(
                        percent = shieldHeight.value,
                        onPercent = remember(touched) {
                            { shieldHeight.value = it; if (ModCard.SHIELD_HEIGHT !in touched) OnboardingFeatures.setShieldHeight(it / 100f) }
                        },
                    )
                    // Divided by 100 in the same way as the shield height: a card value of 40 is
                    // set as 0.4.
                    OnboardingFeatures.ModCard.MOUNT -> MountOpacityCard(
                        percent = horseOpacity.value,
                        onPercent = remember(touched) {
                            { horseOpacity.value = it; if (ModCard.MOUNT !in touched) OnboardingFeatures.setHorseOpacity(it / 100f) }
                        },
                    )
                    // The capes toggle is written live, gated on CAPES alone.
                    OnboardingFeatures.ModCard.CAPES -> WaveyCapesCard(
                        enabled = waveyCapes.value,
                        onEnabled = remember(touched) {
                            { waveyCapes.value = it; if (ModCard.CAPES !in touched) OnboardingFeatures.setWaveyCapesEnabled(it) }
                        },
                    )
                    // The skin layers toggle is written live, gated on SKIN_LAYERS alone.
                    OnboardingFeatures.ModCard.SKIN_LAYERS -> SkinLayersCard(
                        enabled = skinLayers.value,
                        onEnabled = remember(touched) {
                            { skinLayers.value = it; if (ModCard.SKIN_LAYERS !in touched) OnboardingFeatures.setSkinLayersEnabled(it) }
                        },
                    )
                    // Scale is gated by ITEM too, so the offsets and the scale stop
                    // writing together.
                    OnboardingFeatures.ModCard.ITEM -> ItemPositionCard(
                        offsetX = itemOffsetX.value,
                        offsetY = itemOffsetY.value,
                        offsetZ = itemOffsetZ.value,
                        onOffset = remember(touched) {
                            { x, y, z ->
                                itemOffsetX.value = x; itemOffsetY.value = y; itemOffsetZ.value = z
                                // The three offsets always arrive together and are written to the
                                // mod together, so one axis is never applied without the others.
                                if (ModCard.ITEM !in touched) {
                                    OnboardingFeatures.setItemOffsetX(x); OnboardingFeatures.setItemOffsetY(y); OnboardingFeatures.setItemOffsetZ(z)
                                }
                            }
                        },
                        scale = itemScale.value,
                        onScale = remember(touched) {
                            { itemScale.value = it; if (ModCard.ITEM !in touched) OnboardingFeatures.setItemScale(it) }
                        },
                    )
                    // All three fullbright controls are gated by the single GAMMA card. The two
                    // gamma values reach the mod exactly as the card reports them, with no
                    // scaling.
                    OnboardingFeatures.ModCard.GAMMA -> FullbrightCard(
                        gamma = gamma.value,
                        onGamma = remember(touched) {
                            { gamma.value = it; if (ModCard.GAMMA !in touched) OnboardingFeatures.setFullbrightGamma(it) }
                        },
                        toggled = gammaToggled.value,
                        onToggled = remember(touched) {
                            { gammaToggled.value = it; if (ModCard.GAMMA !in touched) OnboardingFeatures.setFullbrightGammaToggled(it) }
                        },
                        smooth = gammaSmooth.value,
                        onSmooth = remember(touched) {
                            { gammaSmooth.value = it; if (ModCard.GAMMA !in touched) OnboardingFeatures.setFullbrightGammaSmoothAnimation(it) }
                        },
                    )
                }
            }
        }

        private fun onBlurModeChange(blurMode: MutableIntState, value: Int) {
            blurMode.intValue = value
        }

        private fun onMotionBlurChange(motionBlur: MutableIntState, value: Int) {
            motionBlur.intValue = value
        }
    }
}
