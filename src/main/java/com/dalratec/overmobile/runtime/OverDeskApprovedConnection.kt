/*
 * Carries the result of an approved OverDesk connection request and is checked on construction, so
 * every instance has canonical request ids, a valid desk id, a known approval and endpoint mode
 * and an expiry after the epoch; toString hides all fields because the object holds a credential.
 */
package com.dalratec.overmobile.runtime

import java.time.Instant
import java.util.Collections

class OverDeskApprovedConnection(
    val requestId: String,
    val clientRequestId: String,
    val targetDeskId: String,
    val approvalMode: String,
    val endpointMode: String,
    val endpoint: GatewayEndpoint,
    lanCandidates: List<GatewayEndpoint>,
    val endpointExpiresAt: Instant,
    val connectionAuth: RuntimeCredential,
    val sharedNetwork: SharedNetworkPathSource? = null,
) {
    /**
     * Copied and then wrapped, so later changes to the caller's list do not reach this object.
     */
    val lanCandidates: List<GatewayEndpoint> =
        Collections.unmodifiableList(ArrayList(lanCandidates))

    init {
        requireCanonicalRequestId(requestId)
        requireCanonicalRequestId(clientRequestId)
        requireValidOverDeskId(targetDeskId)
        require(approvalMode == "interactive" || approvalMode == "unattended") {
            "OverDesk approval mode is invalid."
        }
        require(endpointMode in setOf("direct", "tailscale", "shared")) {
            "OverDesk endpoint mode is invalid."
        }
        // Only direct mode may list LAN candidates; tailscale and shared must pass an empty list.
        require(endpointMode == "direct" || lanCandidates.isEmpty()) {
            "Tailscale cannot carry LAN candidates."
        }
        require(endpointExpiresAt.isAfter(Instant.EPOCH)) {
            "OverDesk endpoint expiry is invalid."
        }
    }

    override fun toString(): String = "OverDeskApprovedConnection(**redacted**)"
}
