/*
 * A host paired with the instant at which it expires.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

data class HouseTailscaleCandidate(
    val host: String,
    val expiresAt: Instant,
)
