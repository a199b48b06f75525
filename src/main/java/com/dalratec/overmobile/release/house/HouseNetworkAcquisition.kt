/*
 * Immutable record of an acquisition's id, its stage as free-form text, and its expiry instant.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

internal data class HouseNetworkAcquisition(
    val id: String,
    val stage: String,
    val expiresAt: Instant,
)
