package com.dalratec.overmobile.release.house

/**
 * Issues the channel ticket that binds a runtime to this device's Desk ID.
 */
internal interface HouseDeskTicketGateway {
    suspend fun issue(context: HouseRuntimeContext): HouseDeskChannelTicket
}
