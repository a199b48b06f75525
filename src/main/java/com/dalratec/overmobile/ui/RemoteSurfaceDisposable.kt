/*
 * Ends a Compose effect by passing null to the latest attach callback, so the holder lets the
 * remote surface go.
 */
package com.dalratec.overmobile.ui

import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class RemoteSurfaceDisposable(
    private val currentOnAttachSurfaceDelegate: State<(Surface?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        currentOnAttachSurfaceDelegate.value(null)
    }
}
