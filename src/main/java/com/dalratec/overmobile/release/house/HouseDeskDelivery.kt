/*
 * Module-internal value that bundles a signaling socket with channel and desk identifiers.
 */
package com.dalratec.overmobile.release.house

internal data class HouseDeskDelivery(
    val socket: HouseSignalingSocket,
    val channelId: String,
    val deskId: String,
)
