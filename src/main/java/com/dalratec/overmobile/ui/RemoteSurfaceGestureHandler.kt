/*
 * Turns touches on the remote stream view into absolute pointer input when cursor mode is off.
 * Each touch is mapped back through pan and zoom, converted to stream coordinates, and sent as a
 * move. The left button is held from the first down until every finger lifts or the gesture is
 * cancelled. A still single-finger hold lifted after 500 to 999 ms also sends a right click with a
 * long-press haptic. A second finger ends the hold and counts as a drag.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.dalratec.overmobile.control.IntPoint
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.StreamInfo

internal class RemoteSurfaceGestureHandler(
    private val inputEnabled: Boolean,
    private val cursorMode: Boolean,
    private val streamInfo: StreamInfo?,
    private val viewSize: MutableState<IntSize>,
    private val haptics: HapticFeedback,
    private val pan: MutableState<Offset>,
    private val zoom: MutableFloatState,
    private val inputSession: RemoteInputSession,
    private val currentOnInput: State<(RemoteInput) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With input off, in cursor mode, without stream info or before the view has a size, no
        // gestures are read at all.
        if (!inputEnabled || cursorMode) return
        val info = streamInfo ?: return
        val size = viewSize.value
        if (size.width <= 0 || size.height <= 0) return
        val origin = Offset(size.width / 2f, size.height / 2f)
        val baseScale = minOf(size.width / info.streamWidth.toFloat(), size.height / info.streamHeight.toFloat())
        // Lasts across gestures, so an unchanged point is never resent, and only the first point
        // ever sent passes true to moveTo.
        var lastPoint: IntPoint? = null
        fun move(touch: Offset) {
            val view = unproject(origin = origin, pan = pan, zoom = zoom, touch = touch)
            // Reads viewSize afresh, so mapping uses the size at the moment of the move.
            val point = mapTouch(view, viewSize.value, info)
            if (point != lastPoint) {
                inputSession.moveTo(point.x, point.y, lastPoint == null)
                lastPoint = point
            }
        }
        awaitEachGesture {
            var touch = awaitFirstDown(requireUnconsumed = false)
            val downTime = touch.uptimeMillis
            move(touch.position)
            inputSession.button(false, true)
            var dragging = false
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    val pressed = event.changes.filter { it.pressed }
                    if (pressed.isEmpty()) {
                        // The lift's change carries the time the hold ends.
                        touch = event.changes.first()
                        break
                    }
                    // Extra fingers count as a drag, so no right click can follow.
                    if (pressed.size >= 2) {
                        dragging = true
                        break
                    }
                    // Only one pointer is pressed at this point, so this picks it.
                    val current = pressed.minByOrNull { squareDistance(it.position, touch.position) } ?: pressed.first()
                    if (current.position != touch.position) {
                        dragging = true
                        move(current.position)
                    }
                    // Consuming the changes keeps other handlers from acting on this drag.
                    event.changes.forEach { it.consume() }
                    touch = current
                }
            } finally {
                // Runs on cancellation too, so the left button never stays pressed.
                inputSession.button(false, false)
            }
            // Measured from the down to the lift.
            val elapsed = touch.uptimeMillis - downTime
            // For example, a still hold lifted at 700 ms gives a right click, while one lifted at
            // 300 ms or 1000 ms gives none.
            if (!dragging && elapsed in 500L..999L) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                inputSession.click(right = true)
            }
        }
    }

    companion object {
        // Maps a touch point back through the current pan and zoom around the view centre.
        private fun unproject(origin: Offset, pan: MutableState<Offset>, zoom: MutableFloatState, touch: Offset): Offset =
            (touch - origin - pan.value) / zoom.value + origin
    }
}

/**
 * Squared distance keeps the same ordering without a square root.
 */
private fun squareDistance(first: Offset, second: Offset): Float = (first - second).getDistanceSquared()
