// Stand-in for Minecraft's InputConstants (the host's key codes, GLFW numbering): keys as the
// game names them, only what the onboarding and the host's window use.
package com.mojang.blaze3d.platform

object InputConstants {
    const val KEY_ESCAPE = 256

    private val NAMES = mapOf(32 to "Space", 257 to "Enter", 258 to "Tab", 340 to "Left Shift", 341 to "Left Control", 342 to "Left Alt")

    val UNKNOWN = Key(Type.KEYBOARD, -1)

    data class Key(val type: Type, val value: Int) {
        val displayName: String
            get() = when {
                value < 0 -> "Not bound"
                value in 33..96 -> value.toChar().toString()
                else -> NAMES[value] ?: "Key $value"
            }
    }

    enum class Type {
        KEYBOARD;

        fun getOrCreate(keyCode: Int) = Key(this, keyCode)
    }
}
