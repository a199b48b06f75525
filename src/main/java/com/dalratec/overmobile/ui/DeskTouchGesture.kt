/*
 * Forwards a single-finger touch as a pressed drag. The first down is mapped, moved to and
 * pressed, and later moves are mapped and sent. Everything is released when the gesture ends.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.IntSize

import com.dalratec.overmobile.desk.OverDeskState

internal class DeskTouchGesture(
  private val input: RemoteInputSession,
  private val enabled: Boolean,
  private val desk: OverDeskState,
  private val viewSize: MutableState<IntSize>,
) {
  suspend fun AwaitPointerEventScope.invoke() {
    // Downs already consumed elsewhere still start this gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Only non-mouse pointers are forwarded by this gesture.
    if (down.type == PointerType.Mouse) return
    // A down that maps to null is ignored, left unconsumed, and sends nothing.
    val first = deskVideoSurfacePoint(enabled, desk, viewSize, down.position) ?: return
    down.consume()
    input.moveTo(first.first, first.second, true)
    input.button(false, true)
    try {
      while (true) {
        val event = awaitPointerEvent()
        // The drag ends if another handler consumed the event, a second pointer is pressed, or the
        // first pointer is gone.
        if (event.changes.any { it.isConsumed }) break
        if (event.changes.count { it.pressed } > 1) break
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // Points that map to null are skipped without ending the drag.
        deskVideoSurfacePoint(enabled, desk, viewSize, change.position)?.let { p ->
          input.moveTo(p.first, p.second)
        }
        event.changes.forEach { it.consume() }
        // The final position is sent before the lift ends the loop.
        if (!change.pressed) break
      }
    } finally {
      // This also runs on cancellation, so a started press is always followed by releaseAll.
      input.releaseAll()
    }
  }
}
