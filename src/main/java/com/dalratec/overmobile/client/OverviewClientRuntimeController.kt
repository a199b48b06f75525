package com.dalratec.overmobile.client

import com.dalratec.overmobile.runtime.OverviewClientGrant

/**
 * Internal lifecycle boundary for the Android runtime implementation.
 *
 * Injecting it keeps public start/stop/release behavior independent from platform services.
 */
internal interface OverviewClientRuntimeController {
    val isRemoteInputAvailable: Boolean

    fun setListener(listener: Listener?)

    fun start(permission: CapturePermission, grant: OverviewClientGrant)
    fun stop()
    fun release()

    fun interface Listener {
        fun onStateChanged(status: String, phase: OverviewClientPhase)
    }
}
