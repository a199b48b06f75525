/*
 * Sends shared-network requests to the house server and reads the replies. Each public method
 * checks its arguments locally, builds a JSON body and hands it to post. post gets an access token
 * from the session manager and sends a POST through the transport, with the authorization id in a
 * header. The contract parses the replies; for the two Overview products, state goes through a
 * view report instead.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.ProductId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class HouseSharedNetworkApi(
    private val transport: HouseHttpTransport,
    private val sessions: HouseSessionManager,
    product: ProductId,
    private val contract: HouseSharedNetworkContract = HouseSharedNetworkContract()
) : HouseSharedNetworkGateway {
    /**
     * Fixed per instance by the product; the controller product gets none, so its state replies
     * are parsed directly.
     */
    private val viewReport = when (product) {
        ProductId.OVERVIEW_CONTROL, ProductId.OVERVIEW_CLIENT ->
            HouseViewNetworkReport(contract)
        ProductId.OVERDESK_CONTROLLER -> null
    }

    override suspend fun state(
        authorizationId: String,
        engineId: String,
        publicKey: String,
        channels: List<HouseNetworkChannel>,
        uses: Set<String>,
        offers: Map<String, HouseNetworkOffer>,
        tailscaleAddress: String?
    ): HouseNetworkState {
        HouseSharedNetworkContract.nonzeroUuid(engineId)
        HouseSharedNetworkContract.publicKey(publicKey)
        // Either limit being exceeded throws IllegalArgumentException before any id is checked or
        // any request is sent.
        require(uses.size <= HouseSharedNetworkContract.MAX_USES && offers.size <= 1024)
        uses.forEach { HouseSharedNetworkContract.useId(it) }
        offers.keys.forEach { HouseSharedNetworkContract.useId(it) }
        require(tailscaleAddress == null || isTailscaleAddress(tailscaleAddress))
        val channelsJson = JSONArray(channels.map(HouseNetworkChannel::json))
            .also { HouseSharedNetworkContract.channels(it) }
        val offersJson = JSONObject().apply {
            for ((id, offer) in offers) {
                // Each offer's JSON is passed to contract.offer first; if that throws, no request
                // is sent.
                offer.json().also(contract::offer)
                put(id, offer.json())
            }
        }
        val body = JSONObject()
            .put("schema", "dalratec.shared-network/v5")
            .put("engineId", engineId)
            .put("publicKey", publicKey)
            .put("channels", channelsJson)
            .put("uses", JSONArray(uses.sorted()))
            .put("offers", offersJson)
            .put("tailscaleAddress", tailscaleAddress ?: JSONObject.NULL)
        // The lambda lets the report send whatever request it is given through the same post path;
        // the early return skips direct parsing.
        viewReport?.let { report ->
            return report.exchange(body, engineId) { request ->
                post(authorizationId, "/network/state", request)
            }
        }
        return contract.state(post(authorizationId, "/network/state", body), engineId)
    }

    @Throws(HouseContractException::class, JSONException::class)
    override suspend fun acquire(
        authorizationId: String,
        reference: String,
        stage: String
    ): HouseNetworkAcquisition {
        // Stage must be peer or tailscale, and the reference must be 1 to 256 characters and not
        // all whitespace.
        require(stage in setOf("peer", "tailscale") && reference.isNotBlank() && reference.length <= 256)
        val body = JSONObject().put("reference", reference).put("stage", stage)
        return contract.acquired(post(authorizationId, "/network/acquire", body), stage)
    }

    override suspend fun release(authorizationId: String, useId: String) {
        HouseSharedNetworkContract.useId(useId)
        contract.released(post(authorizationId, "/network/release", JSONObject().put("useId", useId)))
    }

    private suspend fun post(authorizationId: String, path: String, body: JSONObject): String {
        validateCanonicalUuid(authorizationId)
        return sessions.withAccessToken { secret ->
            transport.execute(
                HouseHttpRequest(
                    HouseHttpMethod.POST,
                    path,
                    body.toString(),
                    secret,
                    mapOf("X-Dalratec-Authorization-Id" to authorizationId)
                )
            )
        }
    }
}
