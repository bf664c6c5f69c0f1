// Stand-in for the maker's UI library theme: a light and a dark palette with an accent per UI
// style, switched by ThemeSettings, and provided to the content through LocalTheme.
package org.melmevik.oneconfig.internal.ui.themes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class ThemePalette(light: Boolean, style: Int) {
    val background = if (light) Color(0xFFF4F4F7) else Color(0xFF1B1C22)
    val text = if (light) Color(0xFF15161A) else Color(0xFFEDEDF2)
    val control = if (light) Color(0xFFD9DAE2) else Color(0xFF33343D)
    val borderColor = if (light) Color(0xFFB5B6C2) else Color(0xFF44454F)
    val accent = ThemeSettings.accents[style.coerceIn(ThemeSettings.styles.indices)]
}

object ThemeSettings {
    val styles = listOf("Blue", "Green", "Purple")
    val accents = listOf(Color(0xFF2962C8), Color(0xFF2A7D4F), Color(0xFF7440C4))
    var light by mutableStateOf(false)
    var style by mutableIntStateOf(0)
}

val LocalTheme = staticCompositionLocalOf { ThemePalette(false, 0) }

@Composable
fun Theme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTheme provides ThemePalette(ThemeSettings.light, ThemeSettings.style), content = content)
}
