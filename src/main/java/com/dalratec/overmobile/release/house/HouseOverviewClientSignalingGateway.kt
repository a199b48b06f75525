/*
 * Opens signaling sessions for a runtime context. By default, the overload that takes a lease
 * ignores the lease and calls the context-only open.
 */
package com.dalratec.overmobile.release.house

interface HouseOverviewClientSignalingGateway {
    suspend fun open(context: HouseRuntimeContext): HouseOverviewClientSignalingSession

    suspend fun open(
        context: HouseRuntimeContext,
        runtimeLease: HouseRuntimeLeaseSnapshot,
    ): HouseOverviewClientSignalingSession = open(context)
}
