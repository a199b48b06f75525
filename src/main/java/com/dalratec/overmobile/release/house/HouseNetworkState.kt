/*
 * Holds one network snapshot: an address, an optional Tailscale address, server strings and links.
 */
package com.dalratec.overmobile.release.house

internal data class HouseNetworkState(
    val address: String,
    val tailscaleAddress: String?,
    val servers: List<String>,
    val links: List<HouseNetworkLink>
)
