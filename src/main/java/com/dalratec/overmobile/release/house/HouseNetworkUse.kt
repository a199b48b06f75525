/*
 * Records one network use: its initiator flag, expiry and stage, an optional Tailscale candidate,
 * and the local and remote channel lists.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

internal data class HouseNetworkUse(
    val id: String,
    val initiator: Boolean,
    val reference: String,
    val expiresAt: Instant,
    val stage: String,
    val tailscaleCandidate: HouseTailscaleCandidate?,
    val localChannels: List<HouseNetworkChannel>,
    val remoteChannels: List<HouseNetworkChannel>
)
