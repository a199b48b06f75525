/*
 * Turns vertical drags into remote scroll amounts at one unit per 48 dp of travel, and does
 * nothing when disabled.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class OverviewJogWheelDragHandler(
    private val enabled: Boolean,
    private val input: RemoteInputSession,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled) return
        detectDragGestures { change, drag ->
            change.consume()
            input.syncPosition()
            // The sign is flipped, so dragging up 96 dp sends scroll(2.0).
            input.scroll(-drag.y / 48.dp.toPx())
        }
    }
}
