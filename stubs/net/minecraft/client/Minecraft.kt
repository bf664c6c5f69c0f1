// Stand-in for the host game, Minecraft: the client singleton with its game directory, window,
// options (GUI scale, toggle sprint, the sprint key), the screen slot and the renderer, with only
// the members that Poly+ calls. The real game is not rebuilt here.
package net.minecraft.client

import com.mojang.blaze3d.platform.InputConstants
import java.awt.Color
import java.io.File
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen

class Minecraft private constructor() {
    var gameDirectory = File(System.getProperty("polyplus.gameDir", "run"))
    val window = Window(1280, 720)
    val options = Options()
    val gui = Gui()
    val gameRenderer = GameRenderer()

    companion object {
        private val instance = Minecraft()

        @JvmStatic
        fun getInstance() = instance
    }
}

class Window(var width: Int, var height: Int)

class OptionInstance<T>(private var value: T) {
    fun get(): T = value

    fun set(value: T) {
        this.value = value
    }
}

class KeyMapping(var key: InputConstants.Key)

class Options {
    private val guiScale = OptionInstance(0)
    private val toggleSprint = OptionInstance(false)
    val keySprint = KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(341))

    fun guiScale() = guiScale

    fun toggleSprint() = toggleSprint
}

class Gui {
    var screen: Screen? = null
        private set

    /**
     * Here a null screen leaves the slot empty; Minecraft's own setScreen opens the title screen
     * when no world is loaded.
     */
    fun setScreen(screen: Screen?) {
        this.screen?.removed()
        this.screen = screen
        val window = Minecraft.getInstance().window
        screen?.init(window.width, window.height)
    }
}

class GameRenderer {
    /** The menu background queued for this frame (true when blurred), drawn at the next stratum. */
    var queuedMenuBackground: Boolean? = null

    fun panorama() = Panorama

    /** The title panorama: a plain sky and ground placeholder in place of the game's cube map. */
    object Panorama {
        fun extractRenderState(ctx: GuiGraphicsExtractor, width: Int, height: Int) {
            ctx.fill(0, 0, width, height, Color(0x6FA8DC).rgb)
            ctx.fill(0, height * 2 / 3, width, height, Color(0x4E7D3A).rgb)
        }
    }
}
