package com.dalratec.overmobile.client

import android.content.Intent

import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.StopReason

import kotlinx.coroutines.flow.StateFlow

interface OverviewClientFeature {
    /** Current Overview Client state. */
    val state: StateFlow<OverviewClientState>
    /** Starts the route-bound Overview Client session. */
    suspend fun start(context: LaunchContext, permission: CapturePermission)
    /** Stops the active session without releasing the feature. */
    suspend fun stop(reason: StopReason)
    /** Stops any active session and releases the feature. */
    fun release()
}

fun capturePermission(resultCode: Int, data: Intent): CapturePermission =
    AndroidCapturePermission(resultCode, data)
