// Stand-in for the host game's start: opens a window the size of the game window, calls Poly+'s
// start, draws the current screen each frame and hands it the mouse and keys.
package net.minecraft.client.main

import com.mojang.blaze3d.platform.InputConstants
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.polyplus.client.PolyPlusClient

object Main {
    private val minecraft get() = Minecraft.getInstance()
    private val screen get() = minecraft.gui.screen
    private var mouseX = 0
    private var mouseY = 0

    @JvmStatic
    fun main(args: Array<String>) = SwingUtilities.invokeLater {
        PolyPlusClient.onInitializeClient()
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                val frame = BufferedImage(minecraft.window.width, minecraft.window.height, BufferedImage.TYPE_INT_ARGB)
                screen?.extractRenderState(GuiGraphicsExtractor(frame), mouseX, mouseY, 0f)
                g.drawImage(frame, 0, 0, null)
            }
        }
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                mouseX = e.x
                mouseY = e.y
                screen?.mouseMoved(e.x.toDouble(), e.y.toDouble())
            }

            override fun mouseDragged(e: MouseEvent) = mouseMoved(e)

            override fun mousePressed(e: MouseEvent) {
                screen?.mouseClicked(e.x.toDouble(), e.y.toDouble(), e.button - 1)
            }

            override fun mouseReleased(e: MouseEvent) {
                screen?.mouseReleased(e.x.toDouble(), e.y.toDouble(), e.button - 1)
            }
        }
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        panel.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Scancode and modifiers always arrive as 0 here, unlike the game, which passes
                // GLFW's values.
                screen?.keyPressed(glfwKey(e.keyCode), 0, 0)
            }
        })
        panel.focusTraversalKeysEnabled = false
        panel.isFocusable = true
        panel.preferredSize = Dimension(minecraft.window.width, minecraft.window.height)
        JFrame("Minecraft").apply {
            defaultCloseOperation = JFrame.EXIT_ON_CLOSE
            isResizable = false
            add(panel)
            pack()
            isVisible = true
        }
        panel.requestFocusInWindow()
        Timer(16) { panel.repaint() }.start()
    }

    // Letters, digits and space share their codes with the game's; these keys do not.
    private fun glfwKey(code: Int) = when (code) {
        KeyEvent.VK_ESCAPE -> InputConstants.KEY_ESCAPE
        KeyEvent.VK_ENTER -> 257
        KeyEvent.VK_TAB -> 258
        KeyEvent.VK_SHIFT -> 340
        KeyEvent.VK_CONTROL -> 341
        KeyEvent.VK_ALT -> 342
        else -> code
    }
}
