package org.melmevik.polyplus.client.features

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import kotlin.concurrent.thread

/**
 * Measures, once per start, how fast this machine blurs a frame, and turns it into the default
 * motion blur strength: the faster the blur, the stronger the default.
 */
object AdaptiveBlurDefaults {
    /** Compose state, so a page waiting for the measurement moves on by itself. */
    var sampled by mutableStateOf(false)
        internal set
    var strength = 5
        private set

    fun startSampling() = thread(isDaemon = true, name = "Poly+ blur sampling") { sample() }

    @Synchronized
    fun sample() {
        // One 480x270 frame is filtered eight times with a 5x5 averaging kernel, and the average
        // time per filter is the measurement.
        val frame = BufferedImage(480, 270, BufferedImage.TYPE_INT_ARGB)
        val blur = ConvolveOp(Kernel(5, 5, FloatArray(25) { 1f / 25 }))
        val started = System.nanoTime()
        repeat(8) { blur.filter(frame, null) }
        // Milliseconds a blurred frame takes: 1 ms or less gives 10, every further 2 ms one less.
        val millisPerFrame = (System.nanoTime() - started) / 8 / 1_000_000.0
        // Both writes happen inside one snapshot, so strength is already set when the change to
        // the Compose state sampled is applied from this background thread.
        Snapshot.withMutableSnapshot {
            // Example: 1 ms gives 10 and 4 ms gives 10 - 1.5 = 8.5, truncated to 8. 20 ms gives
            // 0.5, truncated to 0 and raised to the floor of 1. Anything under 1 ms stays at 10.
            strength = (10 - (millisPerFrame - 1) / 2).toInt().coerceIn(1, 10)
            sampled = true
        }
    }
}
