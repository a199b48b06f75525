/*
 * Pairs a protocol name with a port number for a single channel.
 */
package com.dalratec.overmobile.release.house

data class HouseOverviewRouteChannel(
    val protocol: String,
    val port: Int,
)
