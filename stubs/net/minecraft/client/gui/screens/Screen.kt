// Stand-in for the host game's Screen: its size and the input and draw calls that the host
// hands every screen. The real game is not rebuilt here.
package net.minecraft.client.gui.screens

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor

abstract class Screen {
    var width = 0
        private set
    var height = 0
        private set

    open fun init(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    open fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {}

    open fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        extractBackground(ctx, mouseX, mouseY, tickDelta)
    }

    /**
     * Here every key returns false; Minecraft's Screen closes on Escape when shouldCloseOnEsc
     * allows.
     */
    open fun keyPressed(key: Int, scancode: Int, modifiers: Int): Boolean = false

    open fun mouseMoved(x: Double, y: Double) {}

    open fun mouseClicked(x: Double, y: Double, button: Int): Boolean = false

    open fun mouseReleased(x: Double, y: Double, button: Int): Boolean = false

    open fun onClose() = Minecraft.getInstance().gui.setScreen(null)

    open fun removed() {}
}
