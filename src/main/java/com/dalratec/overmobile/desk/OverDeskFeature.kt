/*
 * Contract for a desk feature: callers watch OverDeskState through a StateFlow, start and stop it
 * from coroutines, then connect, attach a Surface, send input and release.
 */
package com.dalratec.overmobile.desk

import android.view.Surface
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.StopReason
import kotlinx.coroutines.flow.StateFlow

interface OverDeskFeature {
    val state: StateFlow<OverDeskState>

    suspend fun start(context: LaunchContext)

    suspend fun stop(reason: StopReason)

    fun connect(deskId: String)

    /**
     * The Surface is nullable, so null is an accepted argument here.
     */
    fun attachSurface(surface: Surface?)

    fun send(input: DeskInput)

    fun release()
}
