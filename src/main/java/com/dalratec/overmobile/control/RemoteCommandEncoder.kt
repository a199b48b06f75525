/*
 * Turns input actions into short text commands, each a prefix followed by comma-separated
 * arguments.
 */
package com.dalratec.overmobile.control

import java.util.Base64

object RemoteCommandEncoder {
    fun move(x: Int, y: Int): String = "MOV:$x,$y"
    fun left(down: Boolean): String = if (down) "BTN:LD" else "BTN:LU"
    fun right(down: Boolean): String = if (down) "BTN:RD" else "BTN:RU"
    fun wheel(delta: Int): String = "WHL:$delta"
    /**
     * Key state is sent as 0 for down and 2 for up.
     */
    fun key(vk: Int, down: Boolean): String = "KBD:$vk,${if (down) 0 else 2}"
    fun text(value: String): String {
        val encoded = value.toByteArray(Charsets.UTF_8)
        // Rejects empty text, text over 16384 UTF-8 bytes, or any NUL character by throwing
        // IllegalArgumentException.
        require(encoded.size in 1..16384 && '\u0000' !in value) {
            "Invalid PC text length or contents."
        }
        return "CLIP_PASTE_B64:" +
            Base64.getEncoder().encodeToString(encoded)
    }
}
