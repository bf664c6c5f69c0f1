// Stand-in for the maker's UI library ComposeScreen: a host Screen that renders compose() with
// Compose's ImageComposeScene into the frame, hands it the mouse, and lets handleKeyPressed see each
// key first; Escape closes the screen only when shouldCloseOnEsc() says so.
package org.melmevik.oneconfig.internal.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.mojang.blaze3d.platform.InputConstants
import java.awt.image.BufferedImage
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen

@OptIn(ExperimentalComposeUiApi::class)
abstract class ComposeScreen(private val renderMode: RenderMode = RenderMode.ON_DEMAND) : Screen() {
    enum class RenderMode { CONTINUOUS, ON_DEMAND }

    private var scene: ImageComposeScene? = null
    private var frame: BufferedImage? = null
    private var primaryDown = false

    @Composable
    abstract fun compose()

    open fun shouldCloseOnEsc(): Boolean = true

    /** Sees each key before the screen does; true consumes it. */
    open fun handleKeyPressed(key: Int, modifiers: Int): Boolean = false

    override fun init(width: Int, height: Int) {
        super.init(width, height)
        removed()
    }

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
        val scene = scene ?: ImageComposeScene(width, height, Density(1f)) { compose() }.also { this.scene = it }
        if (frame == null || renderMode == RenderMode.CONTINUOUS || scene.hasInvalidations()) {
            frame = scene.render(System.nanoTime()).toComposeImageBitmap().toAwtImage()
        }
        ctx.blit(frame!!, 0, 0)
    }

    override fun keyPressed(key: Int, scancode: Int, modifiers: Int): Boolean {
        if (handleKeyPressed(key, modifiers)) return true
        if (key == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose()
            return true
        }
        return false
    }

    override fun mouseMoved(x: Double, y: Double) = send(PointerEventType.Move, x, y, null)

    override fun mouseClicked(x: Double, y: Double, button: Int): Boolean {
        primaryDown = true
        send(PointerEventType.Press, x, y, PointerButton.Primary)
        return true
    }

    override fun mouseReleased(x: Double, y: Double, button: Int): Boolean {
        primaryDown = false
        send(PointerEventType.Release, x, y, PointerButton.Primary)
        return true
    }

    private fun send(type: PointerEventType, x: Double, y: Double, button: PointerButton?) {
        val position = Offset(x.toFloat(), y.toFloat())
        scene?.sendPointerEvent(type, position, buttons = PointerButtons(isPrimaryPressed = primaryDown), button = button)
    }

    override fun removed() {
        scene?.close()
        scene = null
        frame = null
    }
}
