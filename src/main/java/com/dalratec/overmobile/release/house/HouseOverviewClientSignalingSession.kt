/*
 * Models an open signaling session, which exposes its attachment and client routes, accepts lease
 * updates and closes by suspending. It also extends RuntimeInvalidationSource.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource

interface HouseOverviewClientSignalingSession : RuntimeInvalidationSource {
    val attached: HouseChannelAttached
    val routes: OverviewClientRouteSource

    fun updateRuntimeLease(lease: HouseLease)

    suspend fun close()
}
