/*
 * Groups an offer's id, reply target, secret ufrag and password, and candidate strings, and
 * serialises them with json().
 */
package com.dalratec.overmobile.release.house

import org.json.JSONArray
import org.json.JSONObject

data class HouseNetworkOffer(
    val id: String,
    val replyTo: String,
    val ufrag: HouseSecret,
    val password: HouseSecret,
    val candidates: List<String>
) {
    /**
     * This is the one place the secrets are revealed as plain strings; dataProbeVersion is always
     * 1.
     */
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("replyTo", replyTo)
            .put("ufrag", ufrag.reveal())
            .put("password", password.reveal())
            .put("candidates", JSONArray(candidates))
            .put("dataProbeVersion", 1)

    /**
     * Replaces the data-class default, which would print ufrag and password.
     */
    override fun toString(): String = "HouseNetworkOffer(**redacted**)"
}
