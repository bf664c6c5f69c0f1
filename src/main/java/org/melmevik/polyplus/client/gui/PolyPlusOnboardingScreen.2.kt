package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.legal.LegalDocument

/**
 * Onboarding screen. The helpers below read and write the screen's compose state and decide
 * which mod cards have settled after a run.
 */
class PolyPlusOnboardingScreen : ComposeScreen() {

    // Cards offered in this run take the chosen value; all others keep the stored one.
    private fun <T> chooseValue(
        offeredCards: List<OnboardingFeatures.ModCard>,
        card: OnboardingFeatures.ModCard,
        value: T,
        stored: T
    ): T = if (offeredCards.contains(card)) value else stored

    /**
     * Thin wrapper over OnboardingFeatures.settledAfterRun, which takes the same values in a
     * different order: card first, then current and startedAtVersion last. Keep this mapping in
     * step if either signature changes, since mixing up the two lists or the two trailing values
     * would not fail to compile.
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

    /**
     * The panel sizes come in as read-only State, so there are no write helpers for them.
     */
    private fun readPanelWidth(panelWidth: State<Float>): Float = panelWidth.value

    private fun readPanelHeight(panelHeight: State<Float>): Float = panelHeight.value

    /**
     * intValue reads and writes the Int without boxing it. A read during composition makes that
     * composition depend on later writes.
     */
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

    /**
     * This and readUiStyle are internal, so other code in the module can read the theme and style.
     * The other accessors are private.
     */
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

    /**
     * Marks a card as touched only when the value really changed, so picking the value it already
     * had leaves the card untouched. Adding a card twice is harmless because touched is a set.
     */
    private fun <T> markTouched(
        touched: MutableSet<OnboardingFeatures.ModCard>,
        card: OnboardingFeatures.ModCard,
        before: T,
        after: T
    ) {
        // The values are boxed here, so this compares with equals, not with ==. For Float and
        // Double that means NaN equals NaN, and 0.0 differs from -0.0: a slider moving from 0.0 to
        // -0.0 counts as a change.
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
}
