// Stand-in for parts of the maker's UI library: the UI oversampling factor that screens scale by,
// and the notification center, which here has no notifications to show.
package org.melmevik.oneconfig.internal.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

val localUiOversample = compositionLocalOf { 1f }

@Composable
fun NotificationsCenter() {}
