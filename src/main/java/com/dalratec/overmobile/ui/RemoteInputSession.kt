/*
 * Keeps a remote pointer, mouse buttons and held keys for a screen of width by height pixels, and
 * turns local gestures into the onMove, onButton, onWheel and onKey callbacks. Pointer moves build
 * up in float coordinates and are rounded into the Compose-observable x and y. Button and key
 * calls pass on only real state changes, so releaseAll can release everything that is held exactly
 * once.
 */
package com.dalratec.overmobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

class RemoteInputSession(
    val width: Int,
    val height: Int,
    private val onMove: (Int, Int) -> Unit,
    private val onButton: (right: Boolean, down: Boolean) -> Unit,
    private val onWheel: (delta: Int) -> Unit,
    private val onKey: (key: RemotePhysicalKey, down: Boolean, repeat: Boolean) -> Unit,
    private val onReset: () -> Unit = {}
) {
    var x by mutableIntStateOf(width / 2)
        private set
    var y by mutableIntStateOf(height / 2)
        private set
    var isDragging by mutableStateOf(false)
        private set
    // Last position passed to onMove. It is null until the first publish, so the first move is
    // always sent.
    private var lastSent: Pair<Int, Int>? = null
    private var leftDown = false
    private var rightDown = false
    // Unrounded position, so small relative moves add up instead of being lost to rounding.
    private var preciseX = x.toFloat()
    private var preciseY = y.toFloat()
    private var wheelRemainder = 0f
    // Held keys in press order, which lets releaseAll release them in reverse.
    private val keys = linkedSetOf<RemotePhysicalKey>()
    var pointerSpeed = 1f
        set(value) {
            require(value in 0.5f..2f)
            field = value
        }
    var wheelSpeed = 1f
        set(value) {
            require(value in 0.5f..3f)
            field = value
        }

    init {
        require(width > 0 && height > 0)
    }

    fun moveTo(x: Int, y: Int, force: Boolean = false) {
        preciseX = x.toFloat().coerceIn(0f, (width - 1).toFloat())
        preciseY = y.toFloat().coerceIn(0f, (height - 1).toFloat())
        publishPosition(force)
    }

    fun moveRelative(dx: Float, dy: Float, displayWidth: Float, displayHeight: Float) {
        if (dx.isFinite() && dy.isFinite() && displayWidth.isFinite() && displayHeight.isFinite() && displayWidth > 0f && displayHeight > 0f) {
            // Scales display movement to remote pixels: dx 10 on a 960-wide display with width
            // 1920 and speed 1 moves the pointer 20.
            preciseX = (preciseX + dx * pointerSpeed * width / displayWidth).coerceIn(0f, (width - 1).toFloat())
            preciseY = (preciseY + dy * pointerSpeed * height / displayHeight).coerceIn(0f, (height - 1).toFloat())
            publishPosition()
        }
    }

    fun syncPosition() = publishPosition(force = true)

    private fun publishPosition(force: Boolean = false) {
        x = preciseX.roundToInt()
        y = preciseY.roundToInt()
        val position = x to y
        if (force || lastSent != position) {
            onMove(x, y)
            lastSent = position
        }
    }

    fun button(right: Boolean, down: Boolean) {
        if (right) {
            // A repeated press or release of the same button is dropped.
            if (rightDown == down) return
            rightDown = down
        } else {
            if (leftDown == down) return
            leftDown = down
            if (!down) isDragging = false
        }
        onButton(right, down)
    }

    fun click(right: Boolean = false) {
        syncPosition()
        // While left is held for a drag, a left click only releases it.
        if (!right && leftDown) {
            button(right = false, down = false)
            return
        }
        button(right, true)
        button(right, false)
    }

    fun toggleDrag() {
        syncPosition()
        val next = !isDragging
        button(right = false, down = next)
        isDragging = next
    }

    fun scroll(steps: Float) {
        if (!steps.isFinite()) return
        // 120 wheel units per step; the fractional rest is carried over to the next call.
        wheelRemainder += steps.coerceIn(-100f, 100f) * wheelSpeed * 120f
        // toInt truncates toward zero, so 0.5 steps send 60 units, while 0.004 steps give 0.48 and
        // send nothing until later calls add up.
        val delta = wheelRemainder.toInt()
        if (delta != 0) {
            onWheel(delta)
            wheelRemainder -= delta
        }
    }

    fun key(key: RemotePhysicalKey, down: Boolean, repeat: Boolean = false) {
        // A press of a key that is already held is passed on only when marked repeat, and a
        // release only when the key was held.
        val changed = if (down) keys.add(key) || repeat else keys.remove(key)
        if (changed) onKey(key, down, down && repeat)
    }

    fun tapKey(vk: Int) {
        val key = RemotePhysicalKey(vk)
        key(key, down = true)
        key(key, down = false)
    }

    fun releaseAll() {
        button(right = false, down = false)
        button(right = true, down = false)
        // The set is copied first because key removes entries from it.
        keys.toList().asReversed().forEach { key(it, down = false) }
        isDragging = false
        wheelRemainder = 0f
        onReset()
    }
}
