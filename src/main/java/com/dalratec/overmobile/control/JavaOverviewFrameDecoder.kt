/*
 * Adapts a VideoFrameDecoder to the OverviewFrameDecoder interface by forwarding each call
 * unchanged. It overrides the two interface methods that default to no-ops, so key-frame requests
 * and listener registration actually reach the delegate.
 */
package com.dalratec.overmobile.control

import android.view.Surface
import com.dalratec.overmobile.control.internal.OverviewProtocol
import com.dalratec.overmobile.control.internal.VideoFrameDecoder

internal class JavaOverviewFrameDecoder(
    private val delegate: VideoFrameDecoder
) : OverviewFrameDecoder {
    override fun setKeyFrameRequester(requester: () -> Unit) {
        // Passes a new lambda that calls requester, so every key-frame request from the delegate
        // runs the caller's function.
        delegate.setKeyFrameRequester { requester() }
    }

    override fun setListener(listener: VideoFrameDecoder.Listener) {
        delegate.setListener(listener)
    }

    override fun setSurface(surface: Surface?) {
        delegate.setSurface(surface)
    }

    override fun queue(frame: OverviewProtocol.FramePacket) {
        delegate.queue(frame)
    }

    override fun clear() {
        delegate.clear()
    }

    override fun release() {
        delegate.release()
    }
}
