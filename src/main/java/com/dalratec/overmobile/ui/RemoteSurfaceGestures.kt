package com.dalratec.overmobile.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.control.IntPoint
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.StreamInfo
import com.dalratec.overmobile.control.TouchMapper
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Gesture loop for [RemoteSurface]. Mouse pointers are ignored. One-finger tap = left click,
 * one-finger drag = left-button drag, long one-finger hold = right click,
 * two-finger drag = wheel scroll (or pan while zoomed in), pinch = zoom.
 */
@Suppress("LongParameterList")
internal suspend fun AwaitPointerEventScope.remoteSurfaceGestures(
    stream: StreamInfo,
    lastPoint: Ref.ObjectRef<IntPoint?>,
    center: Offset,
    viewSize: State<IntSize>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    fit: Float,
    onInput: (RemoteInput) -> Unit,
    inputSession: RemoteInputSession,
    haptics: HapticFeedback,
) {
    val firstDownEvent = awaitFirstDown(requireUnconsumed = false)
    if (firstDownEvent.type == PointerType.Mouse) {
        return
    }
    lastPoint.element = null
    val start = unproject(center, zoom, pan, firstDownEvent.position)
    val startInside = TouchMapper.contains(
        start.x,
        start.y,
        viewSize.value.width,
        viewSize.value.height,
        stream.streamWidth,
        stream.streamHeight,
    )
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
            // The timeout applies only while a single in-surface touch can still become a long
            // press.
            val event = if (!startInside || leftPressed || maxPoints > 1 || longPressed) {
                awaitPointerEvent()
            } else {
                // Waits only for what is left of the long-press timeout. A null result means the
                // finger stayed down that long. The floor of 1 keeps the timeout positive.
                withTimeoutOrNull((viewConfiguration.longPressTimeoutMillis - elapsed).coerceAtLeast(1L)) {
                    awaitPointerEvent()
                }
            }
            if (event == null) {
                // Long press: right click at the touch-down point
                move(stream, lastPoint, onInput, inputSession, center, zoom, pan, viewSize, firstDownEvent.position)
                onInput(RemoteInput.RightButton(true))
                onInput(RemoteInput.RightButton(false))
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                longPressed = true
                continue
            }
            // If another handler consumed the event, the gesture is abandoned.
            if (event.changes.any { it.isConsumed }) {
                break
            }
            val pointerCount = event.changes.count { it.pressed }
            val primary = event.changes.find { it.id == firstDownEvent.id }
            elapsed = (primary?.uptimeMillis ?: firstDownEvent.uptimeMillis) - firstDownEvent.uptimeMillis
            if (pointerCount >= 2) {
                // Release an ongoing one-finger drag
                if (leftPressed) {
                    onInput(RemoteInput.LeftButton(false))
                    leftPressed = false
                }
                val zoomDelta = event.calculateZoom()
                val panDelta = event.calculatePan()
                pinchZoom *= zoomDelta
                cumulativePan += panDelta
                // Decide scroll vs zoom when two-finger interaction starts
                if (!zooming) {
                    // The relative scale change times the finger spread approximates the pixel
                    // change of a pinch.
                    if (abs(1f - pinchZoom) * event.calculateCentroidSize(false) > viewConfiguration.touchSlop) {
                        zooming = true
                        scrolling = false
                    } else if (!scrolling && cumulativePan.getDistance() > viewConfiguration.touchSlop) {
                        // While zoomed in, a two-finger drag pans instead of scrolling.
                        if (zoom.floatValue > 1.0f) {
                            zooming = true
                        } else {
                            if (startInside) {
                                move(stream, lastPoint, onInput, inputSession, center, zoom, pan, viewSize, firstDownEvent.position)
                            }
                            scrolling = true
                        }
                    }
                }
                if (zooming) {
                    // Solve for zoom/pan keeping the local anchor fixed under fingers
                    val relCentroid = event.calculateCentroid(false) - center
                    val newZoom = (zoom.floatValue * zoomDelta).coerceIn(1f, 4f)
                    val k = newZoom / zoom.floatValue
                    // Scales pan about the centroid so the content under the fingers stays put,
                    // then adds the finger movement. Example: zoom 1 to 2 with pan 0 and centroid
                    // (100, 0) gives pan (-100, 0).
                    val newPan = (pan.value - relCentroid) * k + relCentroid + panDelta // Clamp pan to what's visible
                    val bw = stream.streamWidth * fit * newZoom
                    val bh = stream.streamHeight * fit * newZoom
                    // Pan may shift the scaled stream only by half its overflow past the view.
                    // Example: width 1920, fit 0.5, zoom 2 and view 1000 give maxX 460. It is 0
                    // when the stream fits.
                    val maxX = ((bw - viewSize.value.width) / 2f).coerceAtLeast(0f)
                    val maxY = ((bh - viewSize.value.height) / 2f).coerceAtLeast(0f)
                    pan.value = Offset(newPan.x.coerceIn(-maxX, maxX), newPan.y.coerceIn(-maxY, maxY))
                    zoom.floatValue = newZoom
                } else if (scrolling && startInside) {
                    // A 48 dp finger move adds 120 wheel units. The fractional remainder carries
                    // over, and toInt truncates toward zero, so both directions behave alike.
                    wheelResidual += panDelta.y * 120f / 48.dp.toPx()
                    val wheelSteps = wheelResidual.toInt()
                    if (wheelSteps != 0) {
                        onInput(RemoteInput.Wheel(wheelSteps))
                        wheelResidual -= wheelSteps
                    }
                }
                // This stays above 1 after a finger lifts, so the remaining finger never clicks or
                // drags.
                maxPoints = maxOf(maxPoints, pointerCount)
            } else if (maxPoints == 1 && startInside && !longPressed && primary != null) {
                if (!leftPressed && (primary.position - firstDownEvent.position).getDistance() > viewConfiguration.touchSlop) {
                    // One-finger drag: press the left button to start a drag
                    move(stream, lastPoint, onInput, inputSession, center, zoom, pan, viewSize, firstDownEvent.position)
                    onInput(RemoteInput.LeftButton(true))
                    leftPressed = true
                }
                if (leftPressed) {
                    move(stream, lastPoint, onInput, inputSession, center, zoom, pan, viewSize, primary.position)
                } else if (!primary.pressed) { // Single click
                    move(stream, lastPoint, onInput, inputSession, center, zoom, pan, viewSize, primary.position)
                    onInput(RemoteInput.LeftButton(true))
                    onInput(RemoteInput.LeftButton(false))
                }
            }
            event.changes.forEach { it.consume() }
            if (pointerCount == 0) {
                break
            }
        }
    } finally {
        // Releases the left button on any exit, including cancellation.
        if (leftPressed) {
            onInput(RemoteInput.LeftButton(false))
        }
    }
}
