/*
 * Declares what a shared-network engine supplies: its engine id and public key, Tailscale status,
 * start and close, offers prepared per id, link connection, TCP binding per use, removal, and
 * ready or failed checks per stage.
 */
package com.dalratec.overmobile.release.house

internal interface HouseSharedNetworkDriver {
    val engineId: String
    val publicKey: String
    fun permissions(links: List<HouseNetworkLink>)
    fun tailscaleStatus(requestLogin: Boolean): HouseTailscaleStatus
    suspend fun start(address: String?)
    suspend fun close()
    fun prepare(
        id: String,
        servers: List<String>,
        replyTo: String?
    ): HouseNetworkOffer
    fun connect(link: HouseNetworkLink)
    fun bindTcp(useId: String, localPort: Int, remotePort: Int)
    fun remove(id: String)
    fun ready(id: String, stage: String?): Boolean
    fun failed(id: String, stage: String?): Boolean
}
