/*
 * Wraps deskVideoSurfacePoint as an Offset-to-coordinate function object, so mapping settings
 * travel with whoever holds it.
 */
package com.dalratec.overmobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.dalratec.overmobile.desk.OverDeskState

internal class DeskPointMapper(
  private val enabled: Boolean,
  private val desk: OverDeskState,
  private val viewSize: MutableState<IntSize>,
) : (Offset) -> Pair<Int, Int>? {
  override fun invoke(offset: Offset): Pair<Int, Int>? {
    // viewSize is passed as the state holder rather than its value, so each call uses the current
    // size.
    return deskVideoSurfacePoint(enabled, desk, viewSize, offset)
  }
}
