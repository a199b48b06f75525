package com.dalratec.overmobile.release.house

internal interface HouseDeskSignalingGateway {
    suspend fun open(
        context: HouseRuntimeContext,
        runtimeLease: HouseRuntimeLeaseSnapshot,
    ): HouseDeskSignalingSession
}
