// Stand-in for the host game's GUI draw context: draws straight into the frame's image, and blurs
// what is drawn so far when a screen asks for it. The game's own renderer is not rebuilt here.
package net.minecraft.client.gui

import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import net.minecraft.client.Minecraft

class GuiGraphicsExtractor(val image: BufferedImage) {
    private val graphics = image.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    }

    fun fill(x0: Int, y0: Int, x1: Int, y1: Int, argb: Int) {
        graphics.color = Color(argb, true)
        graphics.fillRect(x0, y0, x1 - x0, y1 - y0)
    }

    fun blit(picture: Image, x: Int, y: Int) {
        graphics.drawImage(picture, x, y, null)
    }

    /** Blurs everything drawn so far (down to an eighth and back up), then the queued menu background. */
    fun blurBeforeThisStratum() {
        val small = BufferedImage(maxOf(1, image.width / 8), maxOf(1, image.height / 8), BufferedImage.TYPE_INT_ARGB)
        small.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image, 0, 0, small.width, small.height, null)
            dispose()
        }
        graphics.drawImage(small, 0, 0, image.width, image.height, null)
        val renderer = Minecraft.getInstance().gameRenderer
        val blurred = renderer.queuedMenuBackground ?: return
        renderer.queuedMenuBackground = null
        fill(0, 0, image.width, image.height, if (blurred) 0x40000000 else 0x80000000.toInt())
    }
}
