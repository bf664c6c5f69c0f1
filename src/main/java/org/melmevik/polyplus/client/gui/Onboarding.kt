/*
 * Shared pieces for the onboarding pages: the steps onboarding can run, a one-shot key capture
 * slot, a request for the game's menu background, the way into the cosmetics menu, and a snapshot
 * of what the installed mods currently report. ModReads asks a mod only for cards in its list.
 * With an empty list, every value is null and no mod is queried.
 */
package org.melmevik.polyplus.client.gui

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.cosmetics.CosmeticsService
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.features.OnboardingFeatures.ModCard

/** The pages onboarding can run. */
sealed class OnboardingStep {
    data object Terms : OnboardingStep()
    data object LookAndFeel : OnboardingStep()
    data object Sprint : OnboardingStep()
    /**
     * The only step with data, the cards shown on that page, so two Mods steps with the same cards
     * are equal.
     */
    data class Mods(val cards: List<ModCard>) : OnboardingStep()
    data object MotionBlur : OnboardingStep()
    data object Cosmetics : OnboardingStep()
    data object Done : OnboardingStep()
}

/** The capture that the next key press goes to: the key, or null for Escape. It clears itself once run. */
object OnboardingKeyCapture {
    /**
     * SprintPage sets this and clears it, both inside the callback and when that page is disposed,
     * so a capture never outlives the page.
     */
    var pending: ((InputConstants.Key?) -> Unit)? = null
}

/** Queues the game's menu background for this frame, drawn at the next stratum. */
object MenuBackgroundPass {
    fun enqueue(blur: Boolean) {
        // Only sets the renderer's flag to the blur argument, and nothing is drawn here.
        Minecraft.getInstance().gameRenderer.queuedMenuBackground = blur
    }
}

/** Poly+'s way into the UI library's own screens. */
object PolyPlusOneConfigIntegration {
    fun openCosmetics() = CosmeticsService.openMenu()
}

/** What the installed mods report for the offered cards; null where a mod is not loaded or reports nothing. */
class ModReads private constructor(val cards: List<ModCard>) {
    @Suppress("UNCHECKED_CAST")
    private fun <T> report(card: ModCard, key: String) = (if (card in cards) OnboardingFeatures.live(card, key) else null) as T?

    val grass = report<Int>(ModCard.GRASS, "mode")
    val fireHeight = report<Double>(ModCard.FIRE_OVERLAY, "height")
    val fireOpacity = report<Float>(ModCard.FIRE_OVERLAY, "opacity")
    // The mods hold fractions; the cards show percent.
    val shield = report<Float>(ModCard.SHIELD_HEIGHT, "height")?.times(100f)
    val horse = report<Float>(ModCard.MOUNT, "opacity")?.times(100f)
    val capes = report<Boolean>(ModCard.CAPES, "enabled")
    val layers = report<Boolean>(ModCard.SKIN_LAYERS, "enabled")
    val gamma = report<Float>(ModCard.GAMMA, "gamma")
    val gammaToggled = report<Float>(ModCard.GAMMA, "toggled")
    val gammaSmooth = report<Boolean>(ModCard.GAMMA, "smooth")
    val itemX = report<Float>(ModCard.ITEM, "x")
    val itemY = report<Float>(ModCard.ITEM, "y")
    val itemZ = report<Float>(ModCard.ITEM, "z")
    val itemScale = report<Float>(ModCard.ITEM, "scale")

    /**
     * read(false) builds an instance with no cards, so every value is null without any mod being
     * asked.
     */
    companion object {
        /** The available cards and their mods' values when mod settings are shown, else nothing. */
        fun read(showsModSettings: Boolean) = ModReads(if (showsModSettings) OnboardingFeatures.availableCards else emptyList())
    }
}
