/*
 * Shows the Poly+ main menu: a full-screen theme background with the title centred and the UI
 * library's notification center drawn over it.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.Theme

/**
 * The Poly+ main menu, with the UI library's notification center over it.
 */
class PolyPlusMainMenuScreen : ComposeScreen() {
    @Composable
    override fun compose() {
        // Must wrap everything below, because the background and text read LocalTheme.current.
        Theme {
            Box(Modifier.fillMaxSize().background(LocalTheme.current.background)) {
                BasicText("Poly+", Modifier.align(Alignment.Center), TextStyle(LocalTheme.current.text, 56.sp))
                // Drawn last in the Box, so it lies over the title. The lambda is a single stored
                // instance, the same on every recomposition.
                PolyPlusMainMenuLambdas.notificationsCenterLambda()
            }
        }
    }
}
