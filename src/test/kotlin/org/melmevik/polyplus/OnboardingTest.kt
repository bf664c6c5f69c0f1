/*
 * Drives the onboarding flow end to end in a headless 1280×720 desktop Compose scene. Each test
 * points the game singleton at a fresh temporary directory and calls the client entry point, which
 * must open the onboarding screen. The test then renders that screen's compose() and clicks
 * through it by visible text. Assertions check what lands in PrivacyConsent, PolyPlusConfig, the
 * mods' live settings, the game options and the theme. The singletons outlive each test, and
 * newGame resets only the directory, GUI scale and loaded-mod list, then reloads the config.
 * Several tests start the screen more than once, to check what a later start remembers.
 */
package org.melmevik.polyplus

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import mods.ModSettings
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melmevik.oneconfig.internal.cosmetics.CosmeticsService
import org.melmevik.oneconfig.internal.ui.themes.ThemeSettings
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.AdaptiveBlurDefaults
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.PolyPlusOnboardingScreen
import org.melmevik.polyplus.privacy.PrivacyConsent

@OptIn(ExperimentalTestApi::class)
class OnboardingTest {
    /**
     * JUnit gives each test a new empty directory here, so no consent or config file carries over
     * from another test.
     */
    @TempDir
    lateinit var gameDir: File
    /**
     * This is the same singleton for every test instance; only what newGame resets starts fresh.
     */
    private val minecraft = Minecraft.getInstance()

    @BeforeEach
    fun newGame() {
        // This must come before PolyPlusConfig.load, since the consent and config files are found
        // under gameDirectory.
        minecraft.gameDirectory = gameDir
        // This puts back the starting scale, because a test that finishes onboarding with scale 2
        // leaves 2 behind.
        minecraft.options.guiScale().set(0)
        // With null, every mod counts as loaded, so a list narrowed by one test does not leak into
        // the next.
        FabricLoader.getInstance().loadedMods = null
        PolyPlusConfig.load()
    }

    /** Starts the game as the host does and draws the onboarding that it opens. */
    private fun DesktopComposeUiTest.start(): PolyPlusOnboardingScreen {
        PolyPlusClient.onInitializeClient()
        // The cast fails the test if initialization opened any other screen, such as the main menu
        // once onboarding is done.
        val screen = minecraft.gui.screen as PolyPlusOnboardingScreen
        // Nodes come from this test scene's tree, which renders the screen's compose() directly.
        setContent { screen.compose() }
        return screen
    }

    /**
     * The texts are clicked in the order given; each must match exactly one node by its whole
     * text, or the lookup fails.
     */
    private fun DesktopComposeUiTest.click(vararg texts: String) = texts.forEach { onNodeWithText(it).performClick() }

    /** Stores answers as an earlier run would have left them. */
    private fun answered(terms: Boolean = true, blur: Boolean = false, settings: Boolean = false) {
        // Versions 2 and 1 are the ones the consent checkbox names (v2, v1), so the terms step
        // counts as answered.
        if (terms) PrivacyConsent.accept(2, 1)
        if (blur) PolyPlusConfig.onboardingMotionBlurMode = 0
        if (settings) PolyPlusConfig.onboardingCompleted = true
        // Version 2 is the version reached once every mod card has been offered (see the last two
        // tests), so no card is offered again.
        if (settings) PolyPlusConfig.onboardingModSettingsVersion = 2
        // Writing to disk makes the answers hold after any later PolyPlusConfig.load, including
        // the ones in the tests.
        PolyPlusConfig.save()
    }

    /**
     * The scene matches the window's starting 1280×720, so the pixel position and auto GUI scale
     * checks assume that size.
     */
    private fun ui(test: DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(1280, 720) { test() }

    @Test
    fun opensOnStartAndPagesWithBackAndNext() = ui {
        answered(terms = false, blur = true)
        // Only these two mods report as loaded, and that decides which mod pages appear.
        FabricLoader.getInstance().loadedMods = setOf("polysprint", "bettergrass")
        start()
        click("I accept the terms (v2) and privacy policy (v1)", "Agree")
        // With blur answered and two mods loaded, the steps are terms, look and feel, sprint,
        // better grass and the closing page, which makes five.
        onNodeWithText("Step 2 of 5").assertExists()
        click("Next")
        onNodeWithText("Sprint").assertExists()
        click("Back")
        onNodeWithText("Look and feel").assertExists()
        click("Next", "Next")
        onNodeWithText("Better grass").assertExists()
        click("Next")
        onNodeWithText("You're all set").assertExists()
    }

    @Test
    fun termsAgreeAndDeclineAreRecordedAndEnforced() {
        ui {
            start()
            // Agree stays disabled until the checkbox is ticked.
            onNodeWithText("Agree").assertIsNotEnabled()
            click("I accept the terms (v2) and privacy policy (v1)", "Agree")
            assertTrue(PrivacyConsent.accepted)
            assertEquals(2 to 1, PrivacyConsent.termsVersion to PrivacyConsent.privacyVersion)
            assertEquals(2, PolyPlusConfig.privacyTermsVersion)
            // With consent, cosmetics end up both enabled and reloaded, which is what
            // PrivacyEnforcement.apply leaves behind.
            assertTrue(CosmeticsService.enabled && CosmeticsService.loaded)
            onNodeWithText("Look and feel").assertExists()
        }
        // Removing the config folder deletes the consent file, so the next start prompts again.
        File(gameDir, "config").deleteRecursively()
        ui {
            start()
            // Decline works without ticking the box, and onboarding still moves on to the next
            // step.
            click("Decline")
            // A decline turns cosmetics off as well as storing false, both in the file and in the
            // config.
            assertFalse(PrivacyConsent.accepted || PolyPlusConfig.privacyAccepted || CosmeticsService.enabled)
            onNodeWithText("Look and feel").assertExists()
        }
        ui {
            start()
            // The stored decline is still an answer, so this start skips the terms step.
            onNodeWithText("Look and feel").assertExists()
            onNodeWithText("Decline").assertDoesNotExist()
        }
    }

    @Test
    fun themeShowsAtOnceAndGuiScaleRescalesThePanel() = ui {
        answered()
        start()
        // This reads the red channel at (260, 640) inside the panel. The dark background's red is
        // 0x1B ≈ 0.11 and the light one's is 0xF4 ≈ 0.96, which gives the 0.3 and 0.7 bounds.
        fun panelBrightness() = onRoot().captureToImage().toPixelMap()[260, 640].red
        assertTrue(panelBrightness() < 0.3f)
        // The change shows without reopening the screen, because ThemeSettings.light is Compose
        // state.
        click("Light")
        assertTrue(panelBrightness() > 0.7f)
        assertTrue(ThemeSettings.light)
        val title = onNodeWithText("Look and feel")
        val autoWidth = title.fetchSemanticsNode().boundsInRoot.width
        // At 1280×720 the auto scale resolves to 3 (maxGuiScale for this size). Picking 1
        // therefore shrinks widths to a third, within 1 pixel.
        click("1")
        assertEquals(autoWidth / 3, title.fetchSemanticsNode().boundsInRoot.width, 1f)
    }

    @Test
    fun sprintTogglesAndBindsThePressedKey() {
        ui {
            answered()
            FabricLoader.getInstance().loadedMods = setOf("polysprint")
            val screen = start()
            // The first Next goes from look and feel to sprint, the only mod page, since only
            // polysprint is loaded.
            click("Next", "Toggle sprint")
            onNodeWithText("Toggle sprint").assertIsOn()
            click("Change")
            // 82 is R; while Change is waiting, the pressed key is bound and the press is
            // consumed.
            assertTrue(screen.keyPressed(82, 0, 0))
            onNodeWithText("Sprint key: R").assertExists()
            click("Change")
            // Escape while waiting clears the binding; a negative key value displays as Not bound,
            // and the screen does not close.
            screen.keyPressed(256, 0, 0)
            onNodeWithText("Sprint key: Not bound").assertExists()
            // A second Escape is not consumed and the screen stays current, so Escape never leaves
            // onboarding.
            assertFalse(screen.keyPressed(256, 0, 0))
            assertTrue(minecraft.gui.screen === screen)
        }
        ui {
            // This uses the same directory as the first block, so the answers stored there still
            // hold and only the grass page is offered.
            FabricLoader.getInstance().loadedMods = setOf("bettergrass")
            start()
            click("Next")
            onNodeWithText("Better grass").assertExists()
            onNodeWithText("Sprint").assertDoesNotExist()
        }
    }

    @Test
    fun modCardsWriteLiveAndSettleOnlyWhatWasOffered() {
        val cards = OnboardingFeatures.ModCard.entries
        // Every card's mod is loaded except these three, so their cards are not offered in this
        // first run.
        FabricLoader.getInstance().loadedMods = cards.map { it.modId }.toSet() - "bettergrass" - "itemposition" - "fullbright"
        // This value is set in the mod before start, and the card must show it as 25%.
        ModSettings.set("fireoverlay", "opacity", 0.25f)
        ui {
            answered(blur = true)
            start()
            click("Next")
            onNodeWithText("Shield height").assertExists()
            onNodeWithText("Fire opacity: 25%").assertExists()
            // The slider writes straight into the mod's live settings, before Finish.
            onNodeWithContentDescription("Fire opacity").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            assertEquals(0.5f, ModSettings.get("fireoverlay", "opacity"))
            click("Next", "Next", "Next")
            onNodeWithText("Finish").performClick()
        }
        // Fire overlay was offered and is settled; the grass card was not offered, so it is not.
        assertTrue(PolyPlusConfig.onboardingFireOverlaySettled && !PolyPlusConfig.onboardingBetterGrassSettled)
        // The item and gamma cards, the ones newer than version 1, were not shown, so only version
        // 1 is recorded.
        assertEquals(1, PolyPlusConfig.onboardingModSettingsVersion)
        // Now every mod is loaded: only the cards of a later version are offered, and the grass
        // card, not offered, keeps its stored value whatever its mod reports.
        FabricLoader.getInstance().loadedMods = null
        ModSettings.set("bettergrass", "mode", 0)
        ui {
            start()
            // With version 1 stored, only newModCards(1, …) are offered: the item and gamma cards.
            onNodeWithText("Item position").assertExists()
            onNodeWithText("Better grass").assertDoesNotExist()
            // Gamma at 5 is written live into the fullbright mod's settings.
            onNodeWithContentDescription("Gamma").performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
            assertEquals(5f, ModSettings.get("fullbright", "gamma"))
            click("Next", "Finish")
        }
        // Reloading from disk proves that Finish saved the values.
        PolyPlusConfig.load()
        // The opacity of 0.5 from the first run survives a second Finish that never showed its
        // card.
        assertEquals(5f to 0.5f, PolyPlusConfig.onboardingGamma to PolyPlusConfig.onboardingFireOverlayOpacity)
        assertEquals(1, PolyPlusConfig.onboardingBetterGrassMode)
        assertTrue(PolyPlusConfig.onboardingGammaSettled && !PolyPlusConfig.onboardingBetterGrassSettled)
        // Once the newer cards are offered, version 2 is recorded, and no mod settings choice is
        // left.
        assertEquals(2, PolyPlusConfig.onboardingModSettingsVersion)
        assertFalse(OnboardingFeatures.needsModSettingsChoice())
    }

    @Test
    fun motionBlurWaitsForSamplingAndAMode() = ui {
        answered(settings = true)
        synchronized(AdaptiveBlurDefaults) {
            // With sampled false, the screen must show its waiting text and keep Finish disabled.
            AdaptiveBlurDefaults.sampled = false
            start()
            onNodeWithText("Optimizing motion blur for this machine…").assertExists()
            onNodeWithText("Finish").assertIsNotEnabled()
        }
        // This lets the scene run until sampling reports done, for up to 5 seconds.
        waitUntil(timeoutMillis = 5_000) { AdaptiveBlurDefaults.sampled }
        // Sampling alone does not enable Finish; a mode must also be picked.
        onNodeWithText("Finish").assertIsNotEnabled()
        click("Adaptive")
        onNodeWithText("Finish").assertIsEnabled().performClick()
        PolyPlusConfig.load()
        assertEquals(1, PolyPlusConfig.onboardingMotionBlurMode)
        // The adaptive mode stores the sampled strength as the blur value and marks it applied.
        assertEquals(AdaptiveBlurDefaults.strength, PolyPlusConfig.onboardingMotionBlur)
        assertTrue(PolyPlusConfig.adaptiveBlurApplied)
        assertFalse(OnboardingFeatures.needsMotionBlurChoice())
    }

    @Test
    fun finishSavesAppliesAndOpensTheMainMenu() {
        FabricLoader.getInstance().loadedMods = setOf("polysprint")
        ui {
            start()
            // This runs one pass through every step: consent, light theme, the Green style, GUI
            // scale 2, then the sprint page with toggle sprint on.
            click("I accept the terms (v2) and privacy policy (v1)", "Agree", "Light", "Green", "2", "Next", "Toggle sprint", "Next")
            waitUntil(timeoutMillis = 5_000) { AdaptiveBlurDefaults.sampled }
            click("Always", "Next", "Finish")
        }
        // Finish replaces onboarding with the main menu and saves the chosen scale to the config
        // file.
        assertTrue(minecraft.gui.screen is PolyPlusMainMenuScreen)
        assertTrue(File(gameDir, "config/polyplus.properties").readText().contains("onboardingGuiScale=2"))
        assertEquals(2, minecraft.options.guiScale().get())
        // These lines undo the live settings, so the next start has to re-apply them from the
        // saved config.
        minecraft.options.guiScale().set(0)
        ThemeSettings.light = false
        PolyPlusClient.onInitializeClient()
        assertTrue(minecraft.gui.screen is PolyPlusMainMenuScreen)
        // Style 1 is Green, index 1 of Blue, Green and Purple.
        assertTrue(minecraft.options.toggleSprint().get() && ThemeSettings.light && ThemeSettings.style == 1)
        assertEquals(2, minecraft.options.guiScale().get())
    }

    @Test
    fun guiScaleLimitAndModVersionsFollowTheRules() {
        minecraft.window.width = 1920
        minecraft.window.height = 1080
        assertEquals(4, OnboardingFeatures.maxGuiScale())
        minecraft.window.width = 1280
        // The window is put back to 1280×720, its starting size, so later tests see the usual
        // window.
        minecraft.window.height = 720
        assertEquals(3, OnboardingFeatures.maxGuiScale())
        val cards = OnboardingFeatures.ModCard.entries
        // Of all the cards, only the item and gamma cards are newer than version 1.
        assertEquals(listOf(OnboardingFeatures.ModCard.ITEM, OnboardingFeatures.ModCard.GAMMA), OnboardingFeatures.newModCards(1, cards))
        // With version 2 offered, a card that was never shown does not hold the completed version
        // back.
        assertEquals(2, OnboardingFeatures.completedModSettingsVersion(2, listOf(OnboardingFeatures.ModCard.GRASS)))
    }
}
