/*
 * Bundles an attached channel, its signaling socket, a registration command id and a client slot,
 * visible only within this module.
 */
package com.dalratec.overmobile.release.house

internal data class HousePhysicalDelivery(
    val attached: HouseChannelAttached,
    val socket: HouseSignalingSocket,
    val registrationCommandId: String,
    val clientSlot: Int,
)
