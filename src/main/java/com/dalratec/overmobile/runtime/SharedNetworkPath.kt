/*
 * An opened shared network path: a closeable link with peer and local addresses, its published
 * channels and a validity source.
 */
package com.dalratec.overmobile.runtime

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

interface SharedNetworkPath : Closeable {
    val useId: String
    val peerAddress: String
    val localAddress: String
    val channels: List<SharedNetworkChannel>
    val validity: RuntimeEndpointValiditySource

    @Throws(InterruptedException::class)
    fun updateLocalChannels(channels: List<SharedNetworkChannel>)

    @Throws(IOException::class)
    fun bindTcp(socket: Socket, channel: String) {
        // The default ignores channel and binds to the local address on an ephemeral port.
        socket.bind(InetSocketAddress(localAddress, 0))
    }

    fun endpoint(name: String, protocol: String): GatewayEndpoint {
        // single throws unless exactly one channel matches both name and protocol.
        val entry = channels.single { it.name == name && it.protocol == protocol }
        return GatewayEndpoint(peerAddress, entry.port)
    }
}
