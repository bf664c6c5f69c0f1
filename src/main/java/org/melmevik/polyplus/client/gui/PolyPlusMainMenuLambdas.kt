package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.internal.ui.components.NotificationsCenter

// Holds the main menu's shared composable lambda, so the same instance is reused across recompositions
object PolyPlusMainMenuLambdas {
    // Draws OneConfig's notification center over the main menu
    internal val notificationsCenterLambda: @Composable () -> Unit = {
        NotificationsCenter()
    }
}
