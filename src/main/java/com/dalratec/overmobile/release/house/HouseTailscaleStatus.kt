/*
 * Parses a JSON status object into a Tailscale state, an optional address and an optional login
 * URL. It rejects any object with missing or extra keys, non-string values, or a combination of
 * values the rules below forbid.
 */
package com.dalratec.overmobile.release.house

import java.net.URI
import org.json.JSONObject

class HouseTailscaleStatus(
    val state: HouseTailscaleState,
    val address: String?,
    val authUrl: String? = null,
) {
    /**
     * Leaves authUrl out of the text form.
     */
    override fun toString() = "HouseTailscaleStatus(state=$state,address=$address)"

    companion object {
        fun parse(json: String): HouseTailscaleStatus {
            val root = JSONObject(json)
            // The key set must be exactly these three, so a missing or extra key throws
            // IllegalArgumentException. A JSON null value then fails the String cast below.
            require(root.keys().asSequence().toSet() == setOf("state", "address", "authUrl"))
            val wire = root.get("state") as? String ?: throw IllegalArgumentException("Invalid Tailscale state.")
            val state = HouseTailscaleState.entries.singleOrNull { it.wire == wire }
                ?: throw IllegalArgumentException("Invalid Tailscale state.")
            val address = (root.get("address") as? String
                ?: throw IllegalArgumentException("Invalid Tailscale address.")).ifEmpty { null }
            // An address is allowed only while RUNNING and only if isTailscaleAddress accepts it.
            // A non-empty address in any other state throws.
            require(
                address == null ||
                    state == HouseTailscaleState.RUNNING &&
                    isTailscaleAddress(address),
            )
            val authUrl = (root.get("authUrl") as? String
                ?: throw IllegalArgumentException("Invalid Tailscale login.")).ifEmpty { null }
            authUrl?.let {
                // Only the Tailscale login page over plain HTTPS is accepted.
                val uri = URI(it)
                require(
                    uri.scheme == "https" &&
                        uri.host == "login.tailscale.com" &&
                        uri.userInfo == null &&
                        uri.port in listOf(-1, 443),
                )
                // A login URL is refused while the state is RUNNING or NEEDS_MACHINE_AUTH.
                require(
                    state != HouseTailscaleState.RUNNING &&
                        state != HouseTailscaleState.NEEDS_MACHINE_AUTH,
                )
            }
            return HouseTailscaleStatus(state, address, authUrl)
        }
    }
}
