/*
 * Immutable link to a peer engine, holding the peer's key and address, a controlling flag, its
 * uses, an expiry and an offer that may be null.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

internal data class HouseNetworkLink(
    val id: String,
    val peerEngineId: String,
    val peerPublicKey: String,
    val peerAddress: String,
    val controlling: Boolean,
    val uses: List<HouseNetworkUse>,
    val expiresAt: Instant,
    val offer: HouseNetworkOffer?,
)
