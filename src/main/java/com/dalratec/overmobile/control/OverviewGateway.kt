/*
 * Internal contract for the control connection: started with a grant, then configured, selected
 * and sent commands, and stopped and released.
 */
package com.dalratec.overmobile.control

import com.dalratec.overmobile.runtime.OverviewControlGrant
import java.io.IOException
import java.util.concurrent.CompletableFuture
import org.json.JSONException

internal interface OverviewGateway {
    fun start(grant: OverviewControlGrant)

    fun configureVideo(pcId: String, settings: ControlVideoSettings)

    fun selectInputBackend(pcId: String, backend: PcInputBackend)

    fun configurePreview(fps: Int)

    /**
     * Defaults to doing nothing, so implementations need not support deselection.
     */
    fun deselect() = Unit

    fun select(pcId: String, width: Int, height: Int, fps: Int, codec: String, profile: String)

    /**
     * Callers going through this interface get a null receipt unless they pass one.
     */
    @Throws(IOException::class, JSONException::class)
    fun sendCommand(pcId: String, command: String, receipt: CompletableFuture<Unit>? = null)

    fun stop()

    fun release()
}
