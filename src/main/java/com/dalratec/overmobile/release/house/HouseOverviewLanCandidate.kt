/*
 * Holds one LAN host with its main and input channels and an optional audio channel.
 */
package com.dalratec.overmobile.release.house

data class HouseOverviewLanCandidate(
    val host: String,
    val main: HouseOverviewRouteChannel,
    val audio: HouseOverviewRouteChannel?,
    val input: HouseOverviewRouteChannel,
)
