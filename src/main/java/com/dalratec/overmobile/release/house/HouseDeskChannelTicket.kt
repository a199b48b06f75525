/*
 * Immutable value that pairs a signaling ticket with a desk identifier string.
 */
package com.dalratec.overmobile.release.house

data class HouseDeskChannelTicket(
    val ticket: HouseSignalingTicket,
    val deskId: String,
)
