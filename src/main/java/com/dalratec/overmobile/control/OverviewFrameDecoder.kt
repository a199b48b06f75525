/*
 * Internal decoder contract; key-frame requester and listener registration default to no-ops, so
 * implementations may skip them.
 */
package com.dalratec.overmobile.control

import android.view.Surface
import com.dalratec.overmobile.control.internal.OverviewProtocol
import com.dalratec.overmobile.control.internal.VideoFrameDecoder

internal interface OverviewFrameDecoder {
    fun setKeyFrameRequester(requester: () -> Unit) = Unit

    fun setListener(listener: VideoFrameDecoder.Listener) = Unit

    fun setSurface(surface: Surface?)

    fun queue(frame: OverviewProtocol.FramePacket)

    fun clear()

    fun release()
}
