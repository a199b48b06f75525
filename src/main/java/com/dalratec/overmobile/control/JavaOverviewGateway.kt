/*
 * Adapts a DirectControlClient to the OverviewGateway interface, forwarding each call with the
 * same arguments and adding no state, checks or ordering of its own. Any call order the client
 * needs, such as start before select or sendCommand, and release after stop, must be kept by
 * callers of this gateway. It overrides deselect, which the interface otherwise makes a no-op.
 */
package com.dalratec.overmobile.control

import com.dalratec.overmobile.control.internal.DirectControlClient
import com.dalratec.overmobile.runtime.OverviewControlGrant
import java.io.IOException
import java.util.concurrent.CompletableFuture
import org.json.JSONException

internal class JavaOverviewGateway(
    private val delegate: DirectControlClient
) : OverviewGateway {
    override fun start(grant: OverviewControlGrant) {
        delegate.start(grant)
    }

    override fun configureVideo(pcId: String, settings: ControlVideoSettings) {
        delegate.configureVideo(pcId, settings)
    }

    override fun selectInputBackend(pcId: String, backend: PcInputBackend) {
        delegate.selectInputBackend(pcId, backend)
    }

    override fun configurePreview(fps: Int) {
        delegate.configurePreview(fps)
    }

    override fun deselect() {
        delegate.deselect()
    }

    override fun select(pcId: String, width: Int, height: Int, fps: Int, codec: String, profile: String) {
        delegate.select(pcId, width, height, fps, codec, profile)
    }

    /**
     * Nothing is caught here, so IOException or JSONException from the delegate reaches the
     * caller; the annotation also declares them to Java callers.
     */
    @Throws(IOException::class, JSONException::class)
    override fun sendCommand(pcId: String, command: String, receipt: CompletableFuture<Unit>?) {
        delegate.sendCommand(pcId, command, receipt)
    }

    override fun stop() {
        delegate.stop()
    }

    override fun release() {
        delegate.release()
    }
}
