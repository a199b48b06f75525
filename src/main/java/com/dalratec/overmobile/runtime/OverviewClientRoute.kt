/*
 * Immutable description of one client route: main and input endpoints, LAN alternatives, session
 * id, and credential and validity sources. The constructor validates endpoint mode, session id
 * length, epoch, generation and endpoint expiry, throwing IllegalArgumentException on any
 * violation.
 */
package com.dalratec.overmobile.runtime

import java.time.Instant
import java.util.ArrayList
import java.util.Collections

class OverviewClientRoute(
    val id: OverviewClientRouteId,
    val routeEpoch: Long,
    val generation: Long,
    val mainEndpoint: GatewayEndpoint,
    val inputEndpoint: GatewayEndpoint,
    lanCandidates: List<OverviewClientEndpointPair>,
    val clientSessionId: String,
    val connectionAuthSource: RuntimeCredentialSource,
    val endpointValiditySource: RuntimeEndpointValiditySource,
    val connectionContext: IndependentControlContext? = null,
    val endpointMode: String = "direct",
    val sharedNetwork: SharedNetworkPathSource? = null,
) {
    /**
     * Copies the caller's list before wrapping it, so later changes to the argument do not show
     * through.
     */
    val lanCandidates: List<OverviewClientEndpointPair> =
        Collections.unmodifiableList(ArrayList(lanCandidates))

    init {
        require(endpointMode in setOf("direct", "tailscale", "shared"))
        require(clientSessionId.length in 8..128) { "Client session id is invalid." }
        require(routeEpoch > 0) { "Client route epoch must be positive." }
        require(generation > 0) { "Client generation must be positive." }
        // The expiry is read once at construction and must be strictly after the Unix epoch.
        require(endpointValiditySource.endpointExpiresAt().isAfter(Instant.EPOCH)) {
            "Client endpoint expiry is invalid."
        }
    }
}
