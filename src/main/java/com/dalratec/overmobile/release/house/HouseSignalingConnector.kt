/*
 * Opens a signaling socket at a WebSocket URL, authenticated with a transport ticket.
 */
package com.dalratec.overmobile.release.house

internal interface HouseSignalingConnector {
    suspend fun connect(
        websocketUrl: String,
        transportTicket: HouseSecret,
    ): HouseSignalingSocket
}
