/*
 * Sealed set of input events for a desk, so a when over DeskInput can be exhaustive; each mouse
 * event pairs x and y with screen width and height.
 */
package com.dalratec.overmobile.desk

sealed interface DeskInput {
    data class MouseMove(
        val x: Int,
        val y: Int,
        val screenWidth: Int,
        val screenHeight: Int,
    ) : DeskInput

    data class MouseButton(
        val button: String,
        val pressed: Boolean,
        val x: Int,
        val y: Int,
        val screenWidth: Int,
        val screenHeight: Int,
    ) : DeskInput

    data class MouseWheel(
        val delta: Int,
        val x: Int,
        val y: Int,
        val screenWidth: Int,
        val screenHeight: Int,
        val axis: String = "vertical",
    ) : DeskInput

    data class Keyboard(
        val vk: Int,
        val pressed: Boolean,
        val scanCode: Int = 0,
        val extended: Boolean = false,
        val repeat: Boolean = false,
    ) : DeskInput

    /**
     * Carries no fields, so one shared object serves every use.
     */
    data object ReleaseAll : DeskInput
}
