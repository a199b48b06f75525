/*
 * Installs touch forwarding as a pointer-input handler. When input is enabled and cursor mode is
 * off, it runs one DeskTouchGesture for each gesture the scope delivers.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.dalratec.overmobile.desk.OverDeskState

internal class DeskPointerInputHandler(
  private val enabled: Boolean,
  private val cursorMode: Boolean,
  private val input: RemoteInputSession,
  private val desk: OverDeskState,
  private val viewSize: MutableState<IntSize>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // In either excluded case the handler returns at once, reading and consuming no pointer
    // events.
    if (!enabled || cursorMode) return
    // A single gesture object serves every gesture in this run; it holds only vals, so nothing
    // carries over between gestures.
    val gesture = DeskTouchGesture(input, enabled, desk, viewSize)
    awaitEachGesture {
      with(gesture) {
        // The gesture's invoke is an extension on AwaitPointerEventScope, so the awaitEachGesture
        // scope must be its receiver.
        this@awaitEachGesture.invoke()
      }
    }
  }
}
