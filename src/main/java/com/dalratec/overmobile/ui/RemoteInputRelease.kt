/*
 * Disposal result that calls releaseAll on the remote input session when the effect leaves
 * composition.
 */
package com.dalratec.overmobile.ui

import androidx.compose.runtime.DisposableEffectResult

private class RemoteInputRelease(private val input: RemoteInputSession) : DisposableEffectResult {
    override fun dispose() {
        input.releaseAll()
    }
}
