package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.OnboardingStep.Mods.TouchedMod

class PolyPlusOnboardingScreen : ComposeScreen() {

    companion object {

        // Each callback is remembered and only rebuilt when the touched set instance changes.
        @Composable
        private fun RowScope.modCardRow(
            step: OnboardingStep,
            touched: Set<TouchedMod>,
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
            (step as OnboardingStep.Mods).cards.forEach { card ->
                when (card) {
                    // The cast above throws ClassCastException for any step other than
                    // OnboardingStep.Mods. In every card, the local state always updates so the
                    // card shows the new value, but the feature setting is written only while that
                    // mod is absent from touched.
                    OnboardingFeatures.ModCard.GRASS -> BetterGrassCard(
                        mode = grassMode.intValue,
                        onMode = remember(touched) { { grassMode.intValue = it; if (TouchedMod.GRASS !in touched) OnboardingFeatures.setBetterGrassMode(it) } },
                    )
                    // Height and opacity share the single FIRE flag, so touching either one stops
                    // writes for both.
                    OnboardingFeatures.ModCard.FIRE_OVERLAY -> FireOverlayCard(
                        height = fireHeight.value,
                        onHeight = remember(touched) {
                            { fireHeight.value = it; if (TouchedMod.FIRE !in touched) OnboardingFeatures.setFireOverlayHeight(it) }
                        },
                        opacity = fireOpacity.value,
                        onOpacity = remember(touched) {
                            { fireOpacity.value = it; if (TouchedMod.FIRE !in touched) OnboardingFeatures.setFireOverlayOpacity(it) }
                        },
                    )
                    // The card works in percent and the setter takes a fraction, so 50 becomes
                    // 0.5f.
                    OnboardingFeatures.ModCard.SHIELD_HEIGHT -> ShieldHeightCard(
                        percent = shieldHeight.value,
                        onPercent = remember(touched) {
                            { shieldHeight.value = it; if (TouchedMod.SHIELD !in touched) OnboardingFeatures.setShieldHeight(it / 100f) }
                        },
                    )
                    // Same percent-to-fraction scaling as the shield, so 25 becomes 0.25f.
                    OnboardingFeatures.ModCard.MOUNT -> MountOpacityCard(
                        percent = horseOpacity.value,
                        onPercent = remember(touched) {
                            { horseOpacity.value = it; if (TouchedMod.MOUNT !in touched) OnboardingFeatures.setHorseOpacity(it / 100f) }
                        },
                    )
                    OnboardingFeatures.ModCard.CAPES -> WaveyCapesCard(
                        enabled = waveyCapes.value,
                        onEnabled = remember(touched) {
                            { waveyCapes.value = it; if (TouchedMod.CAPES !in touched) OnboardingFeatures.setWaveyCapesEnabled(it) }
                        },
                    )
                    OnboardingFeatures.ModCard.SKIN_LAYERS -> SkinLayersCard(
                        enabled = skinLayers.value,
                        onEnabled = remember(touched) {
                            { skinLayers.value = it; if (TouchedMod.SKIN_LAYERS !in touched) OnboardingFeatures.setSkinLayersEnabled(it) }
                        },
                    )
                    // Scale is gated by ITEM_POSITION too, so the offsets and the scale stop
                    // writing together.
                    OnboardingFeatures.ModCard.ITEM -> ItemPositionCard(
                        offsetX = itemOffsetX.value,
                        offsetY = itemOffsetY.value,
                        offsetZ = itemOffsetZ.value,
                        onOffset = remember(touched) {
                            { x, y, z ->
                                itemOffsetX.value = x; itemOffsetY.value = y; itemOffsetZ.value = z
                                // All three local offsets are set before this check, so the card
                                // stays consistent even when nothing is written.
                                if (TouchedMod.ITEM_POSITION !in touched) {
                                    // The axes are written together so the feature never gets a
                                    // partial mix of old and new offsets.
                                    OnboardingFeatures.setItemOffsetX(x); OnboardingFeatures.setItemOffsetY(y); OnboardingFeatures.setItemOffsetZ(z)
                                }
                            }
                        },
                        scale = itemScale.value,
                        onScale = remember(touched) {
                            { itemScale.value = it; if (TouchedMod.ITEM_POSITION !in touched) OnboardingFeatures.setItemScale(it) }
                        },
                    )
                    // Gamma, toggle and smooth animation all share the GAMMA flag.
                    OnboardingFeatures.ModCard.GAMMA -> FullbrightCard(
                        gamma = gamma.value,
                        onGamma = remember(touched) {
                            { gamma.value = it; if (TouchedMod.GAMMA !in touched) OnboardingFeatures.setFullbrightGamma(it) }
                        },
                        toggled = gammaToggled.value,
                        onToggled = remember(touched) {
                            { gammaToggled.value = it; if (TouchedMod.GAMMA !in touched) OnboardingFeatures.setFullbrightGammaToggled(it) }
                        },
                        smooth = gammaSmooth.value,
                        onSmooth = remember(touched) {
                            { gammaSmooth.value = it; if (TouchedMod.GAMMA !in touched) OnboardingFeatures.setFullbrightGammaSmoothAnimation(it) }
                        },
                    )
                }
            }
        }

        /**
         * This only changes the local state and writes no feature setting.
         */
        private fun onBlurModeChange(blurMode: MutableIntState, it: Int) {
            blurMode.intValue = it
        }

        /**
         * This only changes the local state and writes no feature setting.
         */
        private fun onMotionBlurChange(motionBlur: MutableIntState, it: Int) {
            motionBlur.intValue = it
        }
    }
}
