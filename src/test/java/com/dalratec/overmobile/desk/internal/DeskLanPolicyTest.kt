/*
 * Checks DeskLanPolicy against a single local /24 subnet. candidates keeps only advertised hosts
 * inside it, onLink is false when the socket's local address is not the subnet's own address, and
 * duplicate hosts are rejected.
 */
package com.dalratec.overmobile.desk.internal

import com.dalratec.overmobile.runtime.GatewayEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DeskLanPolicyTest {
    /**
     * The subnet is given as its own interface address with prefix length 24.
     */
    private val subnets = listOf(DeskLanPolicy.Subnet(byteArrayOf(192.toByte(), 168.toByte(), 1, 5), 24))

    @Test
    fun onlyPrivateHostsOnALocalSubnetAreTried() {
        // One host is inside the /24, one is in a neighbouring /24, one is that subnet's broadcast
        // address, and one lies outside the private ranges; only the first is kept.
        val advertised = listOf("192.168.1.20", "192.168.2.20", "192.168.1.255", "203.0.113.7")
            .map { GatewayEndpoint(it, 45300) }
        assertEquals(listOf(GatewayEndpoint("192.168.1.20", 45300)), DeskLanPolicy.candidates(advertised, subnets))
        // The socket's own local address must be the one on that subnet.
        assertEquals(false, DeskLanPolicy.onLink("192.168.1.20", subnets, DeskLanPolicy.address("192.168.1.6")))
        // Two endpoints with the same host but ports 45300 and 45301 make candidates throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            DeskLanPolicy.candidates(List(2) { GatewayEndpoint("192.168.1.20", 45300 + it) }, subnets)
        }
    }
}
