/*
 * Turns touch gestures on the remote surface into remote mouse input: taps, left-button drags, a
 * right click on a long hold, wheel steps for two-finger drags, and zoom callbacks for pinches.
 * Each gesture runs in its own awaitEachGesture pass with local state: the most pointers seen,
 * accumulated zoom and pan, button state and a fractional wheel remainder. The loop updates that
 * state on every event. Cursor moves go through a local helper that skips repeated mapped points,
 * and a finally block releases a held left button however the gesture ends.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.control.IntPoint
import com.dalratec.overmobile.control.RemoteInput
import kotlin.math.abs

/**
 * Gesture loop for [RemoteSurface]. Mouse pointers are ignored. One-finger tap = left click,
 * one-finger drag = left-button drag, long one-finger hold = right click,
 * two-finger drag = wheel scroll, pinch = zoom. [map] turns a view position into remote input
 * coordinates (null outside the video); [onTransform] gets each pinch step.
 */
internal suspend fun PointerInputScope.detectRemoteTouchGestures(
    map: (Offset) -> Pair<Int, Int>?,
    emit: (RemoteInput) -> Unit,
    onLongPress: () -> Unit,
    onTransform: (zoom: Float, pan: Offset, centroid: Offset) -> Unit,
) = awaitEachGesture {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down.
    val firstDownEvent = awaitFirstDown(requireUnconsumed = false)
    if (firstDownEvent.type == PointerType.Mouse) {
        return@awaitEachGesture
    }
    // Sends a move only when the mapped point changes.
    var lastPoint: IntPoint? = null
    fun move(position: Offset) {
        val (x, y) = map(position) ?: return
        val point = IntPoint(x, y)
        if (point != lastPoint) {
            emit(RemoteInput.Move(point))
            lastPoint = point
        }
    }
    // Click, drag, long-press and wheel output all require the touch to start on the video, but a
    // pinch started outside still zooms.
    val startInside = map(firstDownEvent.position) != null
    firstDownEvent.consume()
    var maxPoints = 1
    var pinchZoom = 1f
    var cumulativePan = Offset.Zero
    var leftPressed = false
    var elapsed = 0L
    var longPressed = false
    var scrolling = false
    var zooming = false
    var wheelResidual = 0f
    try {
        while (true) {
            // The timeout is armed only while a long press is still possible. For example, a 500
            // ms timeout with 320 ms already elapsed waits 180 ms, and coerceAtLeast(1) keeps the
            // wait positive.
            val event = if (!startInside || leftPressed || maxPoints > 1 || longPressed) {
                awaitPointerEvent()
            } else {
                withTimeoutOrNull((viewConfiguration.longPressTimeoutMillis - elapsed).coerceAtLeast(1L)) {
                    awaitPointerEvent()
                }
            }
            // A null event means the timeout expired with no new pointer event.
            if (event == null) {
                // Long press: right click at the touch-down point
                move(firstDownEvent.position)
                emit(RemoteInput.RightButton(true))
                emit(RemoteInput.RightButton(false))
                onLongPress()
                // This flag disarms the timeout and blocks the one-finger branch, so lifting the
                // finger afterwards sends no click.
                longPressed = true
                continue
            }
            // If any change was consumed elsewhere, the gesture is abandoned, and the finally
            // block still releases the left button.
            if (event.changes.any { it.isConsumed }) {
                break
            }
            val pointerCount = event.changes.count { it.pressed }
            val primary = event.changes.find { it.id == firstDownEvent.id }
            // If the primary pointer is absent from this event, elapsed falls back to zero.
            elapsed = (primary?.uptimeMillis ?: firstDownEvent.uptimeMillis) - firstDownEvent.uptimeMillis
            if (pointerCount >= 2) {
                // Release an ongoing one-finger drag
                if (leftPressed) {
                    emit(RemoteInput.LeftButton(false))
                    leftPressed = false
                }
                val zoomDelta = event.calculateZoom()
                val panDelta = event.calculatePan()
                pinchZoom *= zoomDelta
                cumulativePan += panDelta
                // Decide scroll vs zoom when two-finger interaction starts
                if (!zooming) {
                    // Spread change is measured in pixels: pinchZoom 1.1 with a 200 px centroid
                    // size gives 20 px, which is then compared with touchSlop. Once zooming starts
                    // it lasts for the rest of the gesture, and it can take over from scrolling.
                    if (abs(1f - pinchZoom) * event.calculateCentroidSize(false) > viewConfiguration.touchSlop) {
                        zooming = true
                        scrolling = false
                    } else if (!scrolling && cumulativePan.getDistance() > viewConfiguration.touchSlop) {
                        if (startInside) {
                            // This puts the cursor under the touch-down point, so the wheel
                            // scrolls there.
                            move(firstDownEvent.position)
                        }
                        scrolling = true
                    }
                }
                if (zooming) {
                    onTransform(zoomDelta, panDelta, event.calculateCentroid(false))
                } else if (scrolling && startInside) {
                    // 48 dp of vertical travel equals 120 wheel units. At density 2, a 10 px pan
                    // adds 12.5 units, emits 12 and keeps 0.5, and toInt truncation carries
                    // negative remainders the same way.
                    wheelResidual += panDelta.y * 120f / 48.dp.toPx()
                    val wheelSteps = wheelResidual.toInt()
                    if (wheelSteps != 0) {
                        emit(RemoteInput.Wheel(wheelSteps))
                        wheelResidual -= wheelSteps
                    }
                }
                // After a second finger has appeared, the one-finger branch never runs, so lifting
                // down to one finger sends no click or drag.
                maxPoints = maxOf(maxPoints, pointerCount)
            } else if (maxPoints == 1 && startInside && !longPressed && primary != null) {
                // The drag presses the button at the touch-down point before following the finger.
                if (!leftPressed && (primary.position - firstDownEvent.position).getDistance() > viewConfiguration.touchSlop) {
                    // One-finger drag: press the left button to start a drag
                    move(firstDownEvent.position)
                    emit(RemoteInput.LeftButton(true))
                    leftPressed = true
                }
                if (leftPressed) {
                    move(primary.position)
                } else if (!primary.pressed) { // Single click
                    move(primary.position)
                    emit(RemoteInput.LeftButton(true))
                    emit(RemoteInput.LeftButton(false))
                }
            }
            event.changes.forEach { it.consume() }
            // The gesture ends once every pointer is up.
            if (pointerCount == 0) {
                break
            }
        }
    } finally {
        // This keeps the remote from being left with the left button held down.
        if (leftPressed) {
            emit(RemoteInput.LeftButton(false))
        }
    }
}
