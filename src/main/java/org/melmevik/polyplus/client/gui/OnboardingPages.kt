/*
 * Draws the onboarding pages and their controls with plain Compose primitives, coloured from the
 * UI library's LocalTheme. The pages show the values they are given and report changes through
 * callbacks, so the caller owns the player's choices and decides when to store them. Page puts a
 * Header over a padded column, ModCardRow sizes a row of cards from the panel size locals, and
 * each Card takes an equal share of that row. The side effects kept here are SprintPage rebinding
 * the sprint key, TermsPage asking for the legal document, and MotionBlurPage seeding the
 * strength.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mojang.blaze3d.platform.InputConstants
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.ThemeSettings
import org.melmevik.polyplus.client.features.AdaptiveBlurDefaults
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.legal.LegalDocument

val PANEL_SHAPE = RoundedCornerShape(14.dp)
val ShadowColor = Color(0x80000000)
val BorderWidth = 1.dp

/** The panel's background is the theme's, so the panel turns light or dark with it. */
val pageBackground: Color
    /**
     * The getter is composable, so it can only be read during composition, where it follows the
     * current theme.
     */
    @Composable get() = LocalTheme.current.background

/** The onboarding panel's size, in the units of its 1920x1080 canvas. */
val LocalPanelWidth = compositionLocalOf { 880f }
/**
 * Used when no provider sets them. ModCardRow derives the card width and row height from these
 * two.
 */
val LocalPanelHeight = compositionLocalOf { 660f }

/**
 * The list index is the stored motion blur mode. The stored -1 matches no index, so no button
 * shows as selected.
 */
private val BLUR_MODES = listOf("Off", "Adaptive", "Always")

/** The panel's scale for a GUI scale: the largest scale the window allows shows it at full size. */
fun guiScaleFactorFor(guiScale: Int): Float = guiScale.toFloat() / OnboardingFeatures.maxGuiScale()

/** Keeps gamma within the fullbright card's range, 0 to 15 (1500%). */
fun clampGamma(gamma: Float): Float = gamma.coerceIn(0f, 15f)

@Composable
private fun Label(text: String, size: Int = 14, bold: Boolean = false, modifier: Modifier = Modifier) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    BasicText(text, modifier, TextStyle(LocalTheme.current.text, size.sp, weight))
}

/** A button; a selected one is filled with the style's accent, a disabled one is faded and plain. */
@Composable
private fun PanelButton(label: String, onClick: () -> Unit, selected: Boolean = false, enabled: Boolean = true) {
    val theme = LocalTheme.current
    // Filled needs enabled as well, so a selected but disabled button, such as Next when the page
    // cannot continue, shows the plain control colour at half alpha.
    val filled = selected && enabled
    // Clip comes before background so the fill is rounded. Padding comes last so the click area
    // includes it. A disabled selectable ignores clicks.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp)).background(if (filled) theme.accent else theme.control)
            .selectable(selected, enabled, Role.Button, onClick = onClick).alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        BasicText(label, style = TextStyle(if (filled) Color.White else theme.text, 14.sp))
    }
}

@Composable
private fun Choices(title: String, labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Label(title, 13, modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection matches by index, so a value outside labels, such as -1, leaves every button
        // unselected.
        labels.forEachIndexed { index, label -> PanelButton(label, { onSelect(index) }, selected = index == selected) }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val theme = LocalTheme.current
    Row(
        Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(4.dp)
        Box(Modifier.size(18.dp).clip(shape).background(if (checked) theme.accent else theme.control).border(BorderWidth, theme.borderColor, shape))
        Label(label, modifier = Modifier.padding(start = 8.dp))
    }
}

/** A slider over [range], dragged or clicked along its track. */
@Composable
private fun Slider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, shown: String, onChange: (Float) -> Unit) {
    val theme = LocalTheme.current
    // pointerInput below restarts only when range changes, so its gesture loop would keep the
    // first onChange. Reading change calls the latest lambda instead.
    val change by rememberUpdatedState(onChange)
    Label("$label: $shown", 13, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    Box(
        Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp)).background(theme.control)
            .semantics { contentDescription = label; setProgress { change(it.coerceIn(range)); true } }
            .pointerInput(range) {
                // Maps the x position within the track width onto range. Example: on -1..1, a
                // press a quarter of the way in gives -1 + 0.25 * 2 = -0.5. Points past either end
                // clamp to the ends.
                fun at(x: Float) = change(range.start + (x / size.width).coerceIn(0f, 1f) * (range.endInclusive - range.start))
                // Each gesture jumps to the press point first, then follows every drag move until
                // the pointer lifts.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    at(down.position.x)
                    drag(down.id) { at(it.position.x) }
                }
            }
    ) {
        // Only the drawn fill is clamped, so a value outside range shows as an empty or full track
        // while the text still shows the real value.
        val fraction = (value - range.start) / (range.endInclusive - range.start)
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(theme.accent))
    }
}

/**
 * Example: 0.5 shows as 50%. Gamma 15 shows as 1500%.
 */
private fun percent(fraction: Float) = "${(fraction * 100).roundToInt()}%"

@Composable
fun Header(caption: String, title: String) {
    Column(Modifier.padding(start = 28.dp, top = 24.dp)) {
        Label(caption, 13)
        Label(title, 26, bold = true)
    }
}

@Composable
private fun Page(caption: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Header(caption, title)
        Column(Modifier.padding(horizontal = 28.dp, vertical = 8.dp), content = content)
    }
}

@Composable
fun TermsPage(document: LegalDocument?, accepted: Boolean, onAcceptedChange: (Boolean) -> Unit, onDocumentChange: (LegalDocument) -> Unit) {
    // Runs once on entering the page, and only asks for a document when the caller holds none.
    // Until one comes back through onDocumentChange, only the title is shown.
    LaunchedEffect(Unit) { if (document == null) onDocumentChange(LegalDocument.load()) }
    Column(Modifier.padding(16.dp)) {
        Label("Terms and privacy", 16, bold = true)
        if (document != null) {
            Label(document.text, 11, modifier = Modifier.padding(vertical = 4.dp))
            // The privacy number shown is the resolved one, equal to the terms version when the
            // document has none of its own.
            Toggle("I accept the terms (v${document.version}) and privacy policy (v${document.resolvedPrivacyVersion})", accepted, onAcceptedChange)
        }
    }
}

@Composable
fun LookAndFeelPage(
    lightTheme: Boolean, onLightThemeChange: (Boolean) -> Unit, style: Int, onStyleChange: (Int) -> Unit,
    guiScale: Int, maxGuiScale: Int, onGuiScaleChange: (Int) -> Unit,
) = Page("Welcome to Poly+", "Look and feel") {
    // Dark is index 0 and Light is index 1, so the Boolean maps to and from the index.
    Choices("Theme", listOf("Dark", "Light"), if (lightTheme) 1 else 0) { onLightThemeChange(it == 1) }
    Choices("UI style", ThemeSettings.styles, style, onStyleChange)
    // Index 0 is Auto and index n is scale n, so the stored GUI scale is also the selected index.
    // With maxGuiScale 4, the labels are Auto, 1, 2, 3 and 4.
    Choices("GUI scale", listOf("Auto") + (1..maxGuiScale).map { "$it" }, guiScale, onGuiScaleChange)
}

@Composable
fun SprintPage(value: Boolean, onChange: (Boolean) -> Unit) = Page("Continuing with", "Sprint") {
    // The key binding is changed on the game's options directly, not through a callback, so a
    // rebind takes effect even if onboarding is left without finishing.
    val keySprint = Minecraft.getInstance().options.keySprint
    // Remembered once per page entry, and then updated only by a capture.
    var keyName by remember { mutableStateOf(keySprint.key.displayName) }
    var capturing by remember { mutableStateOf(false) }
    // A capture left pending would bind whatever key comes next, on another page.
    DisposableEffect(Unit) { onDispose { OnboardingKeyCapture.pending = null } }
    Toggle("Toggle sprint", value, onChange)
    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Label("Sprint key: $keyName", modifier = Modifier.padding(end = 12.dp))
        PanelButton(if (capturing) "Press a key (Escape unbinds)" else "Change", {
            capturing = true
            // The callback clears pending first, so it runs at most once. A null key (Escape)
            // binds InputConstants.UNKNOWN, which leaves sprint unbound.
            OnboardingKeyCapture.pending = { key ->
                OnboardingKeyCapture.pending = null
                keySprint.key = key ?: InputConstants.UNKNOWN
                keyName = keySprint.key.displayName
                capturing = false
            }
        }, selected = capturing)
    }
}

/** The mod cards of one page, side by side; the row is as wide as its cards. */
@Composable
fun ModCardRow(count: Int, content: @Composable RowScope.() -> Unit) {
    // With the default width of 880, each card is (880 - 72) / 2 = 404. Two cards and the 16 gap
    // make 824, which leaves 28 on each side. A one-card row stays 404 wide instead of stretching,
    // and the row is 660 - 170 = 490 high.
    val cardWidth = (LocalPanelWidth.current - 72f) / 2
    Row(
        Modifier.padding(start = 28.dp, top = 100.dp).width((cardWidth * count + 16f * (count - 1)).dp)
            .height((LocalPanelHeight.current - 170f).dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp), content = content,
    )
}

@Composable
private fun RowScope.Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // weight(1f) splits the row equally, and because ModCardRow fixes the row width from count,
    // each card gets exactly cardWidth.
    Column(
        Modifier.weight(1f).fillMaxHeight().clip(shape).border(BorderWidth, LocalTheme.current.borderColor, shape).padding(16.dp)
    ) {
        Label(title, 18, bold = true)
        content()
    }
}

@Composable
fun RowScope.BetterGrassCard(mode: Int, onMode: (Int) -> Unit) = Card("Better grass") {
    Choices("Grass sides", listOf("Off", "Fast", "Fancy"), mode, onMode)
}

@Composable
fun RowScope.FireOverlayCard(height: Double, onHeight: (Double) -> Unit, opacity: Float, onOpacity: (Float) -> Unit) = Card("Fire overlay") {
    // The Double is shown as a Float and converted back, so the reported height carries Float
    // precision. The "%+.2f" format always shows a sign, so 0.25 reads +0.25.
    Slider("Fire height", height.toFloat(), -0.5f..0.5f, "%+.2f".format(height)) { onHeight(it.toDouble()) }
    Slider("Fire opacity", opacity, 0f..1f, percent(opacity), onOpacity)
}

@Composable
fun RowScope.ShieldHeightCard(percent: Float, onPercent: (Float) -> Unit) = Card("Shield height") {
    // The range is 0 to 100 because the card works in percent, the same unit the config stores.
    Slider("Shield height", percent, 0f..100f, "${percent.roundToInt()}%", onPercent)
}

@Composable
fun RowScope.MountOpacityCard(percent: Float, onPercent: (Float) -> Unit) = Card("Mount opacity") {
    Slider("Mount opacity", percent, 0f..100f, "${percent.roundToInt()}%", onPercent)
}

@Composable
fun RowScope.WaveyCapesCard(enabled: Boolean, onEnabled: (Boolean) -> Unit) = Card("Wavey capes") {
    Toggle("Capes wave in the wind", enabled, onEnabled)
}

@Composable
fun RowScope.SkinLayersCard(enabled: Boolean, onEnabled: (Boolean) -> Unit) = Card("Skin layers") {
    Toggle("3D skin layers", enabled, onEnabled)
}

@Composable
fun RowScope.ItemPositionCard(
    offsetX: Float, offsetY: Float, offsetZ: Float, onOffset: (Float, Float, Float) -> Unit, scale: Float, onScale: (Float) -> Unit,
) = Card("Item position") {
    // Each slider rebuilds the triple from the values passed in, so only the moved axis changes.
    Slider("Item X", offsetX, -1f..1f, "%+.2f".format(offsetX)) { onOffset(it, offsetY, offsetZ) }
    Slider("Item Y", offsetY, -1f..1f, "%+.2f".format(offsetY)) { onOffset(offsetX, it, offsetZ) }
    Slider("Item Z", offsetZ, -1f..1f, "%+.2f".format(offsetZ)) { onOffset(offsetX, offsetY, it) }
    // The scale runs from 0.1 to 2 and reads as a multiplier, for example 1.00x.
    Slider("Item scale", scale, 0.1f..2f, "%.2fx".format(scale), onScale)
}

@Composable
fun RowScope.FullbrightCard(
    gamma: Float, onGamma: (Float) -> Unit, toggled: Float, onToggled: (Float) -> Unit, smooth: Boolean, onSmooth: (Boolean) -> Unit,
) = Card("Fullbright") {
    // Gamma 1 shows as 100%. clampGamma holds the result to the same 0 to 15 as the slider.
    Slider("Gamma", gamma, 0f..15f, percent(gamma)) { onGamma(clampGamma(it)) }
    Slider("Toggled gamma", toggled, 0f..15f, percent(toggled)) { onToggled(clampGamma(it)) }
    Toggle("Smooth animation", smooth, onSmooth)
}

@Composable
fun OptimizingPage() = Page("Continuing with", "Motion blur") {
    // Has no controls and reports nothing. AdaptiveBlurDefaults.sampled is Compose state, so any
    // caller reading it recomposes on its own once sampling ends.
    Label("Optimizing motion blur for this machine…")
}

@Composable
fun MotionBlurPage(blur: Int, onBlurChange: (Int) -> Unit, motionLevel: Int, onMotionLevelChange: (Int) -> Unit) =
    Page("Continuing with", "Motion blur") {
        // Until a mode is picked, the strength starts from what this machine was measured to manage.
        LaunchedEffect(Unit) { if (blur == -1) onMotionLevelChange(AdaptiveBlurDefaults.strength) }
        Choices("Mode", BLUR_MODES, blur, onBlurChange)
        // The strength is rounded to whole steps, so a drag to 7.6 reports 8.
        Slider("Strength", motionLevel.toFloat(), 1f..10f, "$motionLevel") { onMotionLevelChange(it.roundToInt()) }
    }

@Composable
fun CosmeticsPage(onRefresh: () -> Unit, onOpen: () -> Unit) = Page("Continuing with", "Cosmetics") {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelButton("Refresh", onRefresh)
        PanelButton("Open cosmetics", onOpen, selected = true)
    }
}

@Composable
fun DonePage() = Page("All done", "You're all set") {
    Label("Finish saves your choices and opens the Poly+ menu.")
}

/** Back, the step, and Next (Finish on the last page), or the two answers the page names. */
@Composable
fun BottomNavigation(
    pageIndex: Int, pages: Int, finish: () -> Unit, onBack: () -> Unit, onNext: () -> Unit, canContinue: Boolean,
    showBack: Boolean, primaryNextLabel: String?, secondaryNextLabel: String?, onSecondaryAction: () -> Unit,
) {
    // Last is decided by position alone, so a one-page run is last on its first page.
    val last = pageIndex == pages - 1
    Box(Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.BottomEnd) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The index is shown one-based, so index 0 of 3 reads "Step 1 of 3". A single page
            // shows no counter.
            if (pages > 1) Label("Step ${pageIndex + 1} of $pages", 12, modifier = Modifier.padding(end = 8.dp))
            // Back never shows on the first page, even when showBack is true.
            if (showBack && pageIndex > 0) PanelButton("Back", onBack)
            if (secondaryNextLabel != null) PanelButton(secondaryNextLabel, onSecondaryAction)
            // A page's own primary label replaces Finish on the last page, and the button then
            // runs onNext rather than finish.
            val next = if (last && primaryNextLabel == null) finish else onNext
            // Disabled while the page cannot continue, and still marked selected so it fills with
            // the accent once enabled.
            PanelButton(primaryNextLabel ?: if (last) "Finish" else "Next", next, selected = true, enabled = canContinue)
        }
    }
}
