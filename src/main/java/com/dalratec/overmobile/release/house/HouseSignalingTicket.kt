/*
 * Issued signaling ticket with its secret, expiry and WebSocket URL. Both ids are nullable and are
 * set for channel tickets.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

data class HouseSignalingTicket(
    val kind: String,
    val ticket: HouseSecret,
    val expiresAt: Instant,
    val websocketUrl: String,
    val authorizationId: String?,
    val leaseId: String?,
)
