/*
 * Public contract for controlling remote PCs: callers start and stop it with suspending calls,
 * observe state, pick a PC or return to the list, attach a video surface, adjust video, preview
 * and input settings, and send input.
 */
package com.dalratec.overmobile.control

import android.view.Surface
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.StopReason
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException

interface OverviewControlFeature {
    /**
     * Callers read selection eligibility from OverviewControlState.canSelectPc on this flow.
     */
    val state: StateFlow<OverviewControlState>

    suspend fun start(context: LaunchContext)

    suspend fun stop(reason: StopReason)

    fun attachSurface(surface: Surface?)

    fun configureVideo(pcId: String, settings: ControlVideoSettings)

    fun selectInputBackend(pcId: String, backend: PcInputBackend)

    fun configurePreview(fps: Int)

    fun returnToList()

    fun selectPc(pcId: String, width: Int, height: Int, codec: VideoCodec)

    /**
     * Failures surface to the caller as IOException or JSONException.
     */
    @Throws(IOException::class, JSONException::class)
    fun send(input: RemoteInput)

    fun release()
}
