/*
 * Holds a gateway address, rejecting a blank host or a port outside 1 to 65535 at construction.
 */
package com.dalratec.overmobile.runtime

data class GatewayEndpoint(
    val host: String,
    val port: Int,
) {
    init {
        require(host.isNotBlank()) { "Gateway host must not be blank." }
        require(port in 1..65535) { "Gateway port must be between 1 and 65535." }
    }

    val label: String
        get() = "$host:$port"
}
