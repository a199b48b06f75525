/*
 * Holds what a client needs to connect to a gateway: its id, revision, endpoint, certificate
 * fingerprint, ticket and two expiry times. The init block rejects malformed values with
 * IllegalArgumentException, so any instance that exists has passed every check.
 */
package com.dalratec.overmobile.runtime

import java.time.Instant
import java.util.UUID

data class OverviewGatewayConnectionOffer(
    val gatewayId: String,
    val gatewayRevision: Int,
    val endpoint: GatewayEndpoint,
    val certificateSha256: String,
    val ticket: RuntimeCredential,
    val ticketExpiresAt: Instant,
    val endpointExpiresAt: Instant,
) {
    init {
        // Parsing the id and printing it back only gives the same text for the canonical lowercase
        // form. An uppercase id fails, and so does unparseable text, because runCatching returns
        // null for it.
        require(gatewayId == runCatching { UUID.fromString(gatewayId).toString() }.getOrNull()) {
            "Gateway id must be a canonical UUID."
        }
        require(gatewayRevision > 0) { "Gateway revision must be positive." }
        require(certificateSha256.matches(CERTIFICATE_SHA256)) {
            "Gateway certificate SHA-256 must be 64 lowercase hexadecimal characters."
        }
        // Both expiries must be strictly after Instant.EPOCH.
        require(ticketExpiresAt.isAfter(Instant.EPOCH)) { "Gateway ticket expiry is invalid." }
        require(endpointExpiresAt.isAfter(Instant.EPOCH)) { "Gateway endpoint expiry is invalid." }
    }

    private companion object {
        val CERTIFICATE_SHA256 = Regex("[0-9a-f]{64}")
    }
}
