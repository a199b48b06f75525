/*
 * Channel record whose constructor rejects bad names, protocols other than tcp or udp, and ports
 * outside 1..65535.
 */
package com.dalratec.overmobile.runtime

data class SharedNetworkChannel(val name: String, val protocol: String, val port: Int) {
    init {
        require(name.matches(Regex("[a-z][a-z0-9-]{0,31}")))
        require(protocol in setOf("tcp", "udp"))
        require(port in 1..65535)
    }
}
