/*
 * Network channel description that is checked on construction and can be serialized to a JSON
 * object with the same three keys.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONObject

internal data class HouseNetworkChannel(
    val name: String,
    val protocol: String,
    val port: Int,
) {
    init {
        // Throws IllegalArgumentException unless all three checks pass; for example "TCP" or port
        // 0 is rejected.
        require(
            NAME.matches(name) &&
                protocol in setOf("tcp", "udp") &&
                port in 1..65535,
        )
    }

    fun json() = JSONObject()
        .put("name", name)
        .put("protocol", protocol)
        .put("port", port)

    private companion object {
        // Whole-string match: a lowercase letter, then up to 31 lowercase letters, digits or
        // hyphens, so names are 1 to 32 characters long.
        val NAME = Regex("[a-z][a-z0-9-]{0,31}")
    }
}
