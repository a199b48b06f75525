package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.OverDeskConnectionBroker
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource

/**
 * One runtime's desk channel: the broker for its single request, and the source that reports the
 * channel's loss.
 */
internal interface HouseDeskSignalingSession : OverDeskConnectionBroker, RuntimeInvalidationSource {
    fun updateRuntimeLease(lease: HouseLease)
}
