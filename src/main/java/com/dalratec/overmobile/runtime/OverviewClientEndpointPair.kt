package com.dalratec.overmobile.runtime

/** One main route and its paired input route. */
data class OverviewClientEndpointPair(
    val mainEndpoint: GatewayEndpoint,
    val inputEndpoint: GatewayEndpoint,
)
