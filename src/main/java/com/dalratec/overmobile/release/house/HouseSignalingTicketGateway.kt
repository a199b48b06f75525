/*
 * Issues transport tickets, and channel tickets scoped to one authorization and lease.
 */
package com.dalratec.overmobile.release.house

interface HouseSignalingTicketGateway {
    suspend fun issueTransportTicket(): HouseSignalingTicket

    suspend fun issueChannelTicket(
        authorizationId: String,
        leaseId: String,
    ): HouseSignalingTicket
}
