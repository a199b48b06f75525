/*
 * Describes a route by mode, host and channels; audio may be null, and LAN candidates default to
 * an empty list when none are given.
 */
package com.dalratec.overmobile.release.house

data class HouseOverviewRouteEndpoint(
    val mode: String,
    val host: String,
    val main: HouseOverviewRouteChannel,
    val audio: HouseOverviewRouteChannel?,
    val input: HouseOverviewRouteChannel,
    val lanCandidates: List<HouseOverviewLanCandidate> = emptyList(),
)
