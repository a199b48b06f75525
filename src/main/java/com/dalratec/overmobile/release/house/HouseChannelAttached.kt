/*
 * Carries the identifiers that parseChannelAttached returns for an attached channel.
 */
package com.dalratec.overmobile.release.house

data class HouseChannelAttached(
    val channelId: String,
    val clientSessionId: String,
    val leaseId: String,
)
