/*
 * Decides which advertised gateway endpoints sit on a directly attached private IPv4 network.
 * candidates checks the list, then passes each host through onLink, which parses it strictly with
 * address, keeps only the 10/8, 172.16/12 and 192.168/16 ranges, and matches it against subnets
 * read by localSubnets from up, non-loopback interfaces. sameSubnet does the mask arithmetic on
 * 32-bit values held in Longs.
 */
package com.dalratec.overmobile.desk.internal

import com.dalratec.overmobile.runtime.GatewayEndpoint
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Collections

internal object DeskLanPolicy {

    data class Subnet(val address: ByteArray, val prefix: Int)

    @Throws(UnknownHostException::class)
    fun address(host: String): InetAddress {
        /**
         * Parsing is strict: exactly four parts, each plain decimal in 0..255, and the toString
         * comparison rejects forms like "010" or "+1".
         */
        val parts = host.split('.')
        require(parts.size == 4) { "Desk endpoint must be an IPv4 address." }
        val bytes = parts.map { part ->
            val value = part.toIntOrNull()
            require(value != null && value in 0..255 && value.toString() == part) {
                "Desk endpoint IPv4 is invalid."
            }
            // Values above 127 wrap, so 200 becomes -56, but the bit pattern is kept.
            value.toByte()
        }.toByteArray()
        return InetAddress.getByAddress(bytes)
    }

    fun localSubnets(): List<Subnet> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { interfaceInfo -> interfaceInfo.isUp && !interfaceInfo.isLoopback }
            .flatMap { interfaceInfo -> interfaceInfo.interfaceAddresses }
            .mapNotNull { address ->
                val inet = address.address as? Inet4Address ?: return@mapNotNull null
                Subnet(inet.address, address.networkPrefixLength.toInt())
            }
    } catch (_: Exception) {
        emptyList()
    }

    fun onLink(
        host: String,
        subnets: List<Subnet> = localSubnets(),
        localAddress: InetAddress? = null,
    ): Boolean {
        val bytes = runCatching { address(host).address }.getOrNull() ?: return false
        val first = bytes[0].toInt() and 0xFF
        val second = bytes[1].toInt() and 0xFF
        val privateV4 = first == 10 ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
        if (!privateV4) return false
        // A non-null localAddress limits the match to subnets whose interface address equals it
        // exactly.
        return subnets.any { subnet ->
            (localAddress == null || subnet.address.contentEquals(localAddress.address)) &&
                sameSubnet(subnet, bytes)
        }
    }

    fun candidates(
        advertised: List<GatewayEndpoint>,
        subnets: List<Subnet> = localSubnets(),
    ): List<GatewayEndpoint> {
        // Any list over four entries, or with a repeated host, throws before filtering.
        require(advertised.size <= 4) { "Desk LAN candidate list is too large." }
        require(advertised.map(GatewayEndpoint::host).distinct().size == advertised.size) {
            "Desk LAN candidate hosts are duplicated."
        }
        return advertised.filter { endpoint -> onLink(endpoint.host, subnets) }
    }

    // Remote must share the local network but be neither the network nor the broadcast address.
    private fun sameSubnet(local: Subnet, remote: ByteArray): Boolean {
        if (local.address.size != 4 || local.prefix !in 1..32) return false
        val mask = (0xFFFF_FFFFL shl (32 - local.prefix)) and 0xFFFF_FFFFL
        val localValue = local.address.value() and mask
        val remoteValue = remote.value()
        if ((remoteValue and mask) != localValue) return false
        val broadcast = localValue or (0xFFFF_FFFFL xor mask)
        return remoteValue != localValue && remoteValue != broadcast
    }

    /**
     * Folds the bytes big-endian into an unsigned 32-bit value.
     */
    private fun ByteArray.value(): Long = fold(0L) { acc, byte ->
        (acc shl 8) or (byte.toLong() and 0xFF)
    }
}
