/*
 * Lists the three server calls the shared network makes: reporting state, acquiring a reference at
 * a stage, and releasing a use; HouseSharedNetworkApi implements it.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONException

internal interface HouseSharedNetworkGateway {
    suspend fun state(
        authorizationId: String,
        engineId: String,
        publicKey: String,
        channels: List<HouseNetworkChannel>,
        uses: Set<String>,
        offers: Map<String, HouseNetworkOffer>,
        tailscaleAddress: String?
    ): HouseNetworkState

    @Throws(HouseContractException::class, JSONException::class)
    suspend fun acquire(
        authorizationId: String,
        reference: String,
        stage: String
    ): HouseNetworkAcquisition

    suspend fun release(authorizationId: String, useId: String)
}
