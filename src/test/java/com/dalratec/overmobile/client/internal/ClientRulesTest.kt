/*
 * Unit tests for the Overview Client's rule-keeping pieces, each driven directly with no device or
 * network. They check request sequencing in DesktopInputAuthority and MobileStreamSettings, and
 * how AvcBitstream rewrites a length-prefixed H.264 frame. They also check the endpoint filtering
 * and subnet test in LanEndpointPolicy, and that OverviewClientGrantRegistry lets a grant be
 * attached to one service at a time. The sequencing tests replay a fixed run of requests and then
 * compare the reply codes in order.
 */
package com.dalratec.overmobile.client.internal

import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.OverviewClientEndpointPair
import com.dalratec.overmobile.runtime.OverviewClientGrant
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteId
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource
import java.net.InetAddress
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientRulesTest {
    /**
     * The relay pair: a main endpoint and an input endpoint on one documentation-range address,
     * with different ports.
     */
    private val relay = OverviewClientEndpointPair(GatewayEndpoint("203.0.113.5", 18443), GatewayEndpoint("203.0.113.5", 18446))

    /**
     * Builds a route whose relay comes from the relay pair and whose LAN candidates are given by
     * the test; the credential and expiry lambdas are only there so the route can be built.
     */
    private fun route(lan: List<OverviewClientEndpointPair> = emptyList()) = OverviewClientRoute(
        OverviewClientRouteId(1, 1), 1, 1, relay.mainEndpoint, relay.inputEndpoint, lan,
        "phone-session-1", { RuntimeCredential("auth") }, { Instant.now().plusSeconds(60) },
    )

    @Test
    fun inputBackendRequestsMustAdvanceAndAnIdenticalResendIsReplayed() {
        val sent = mutableListOf<JSONObject>()
        // The listener keeps only the reply bodies, in send order; owner and retry events are
        // ignored.
        val authority = DesktopInputAuthority("6f1c2a0e-0000-4000-8000-000000000001", { true }, { 0L },
            object : DesktopInputAuthority.Listener {
                override fun send(type: String, body: JSONObject) { sent += body }
                override fun ownerChanged(sessionId: String, gained: Boolean, leased: Boolean) = Unit
                override fun retryRequested(sessionId: String, requestSeq: Long) = Unit
            })
        // Sends an INPUT_BACKEND_GET command carrying the given request id and sequence.
        fun get(id: String, seq: Int) = authority.command(ClientProtocol.Command(
            "INPUT_BACKEND_GET", """{"requestId":"$id","requestSeq":$seq}"""))
        get("6f1c2a0e-0000-4000-8000-00000000000a", 2)
        get("6f1c2a0e-0000-4000-8000-00000000000b", 1)
        get("6f1c2a0e-0000-4000-8000-00000000000a", 2)
        get("6f1c2a0e-0000-4000-8000-00000000000c", 2)
        // Trace: sequence 2 with id a is accepted ("ok"). Sequence 1 is then behind and is
        // "request_stale". Resending sequence 2 with the same id a returns the first reply again,
        // unchanged. Sequence 2 under a new id c is "request_conflict".
        assertEquals("ok", sent[0].getString("status"))
        assertEquals("request_stale", sent[1].getString("code"))
        assertEquals(sent[0].toString(), sent[2].toString())
        assertEquals("request_conflict", sent[3].getString("code"))
        // A malformed command is refused as a whole.
        assertThrows(IllegalArgumentException::class.java) { get("not-a-uuid", 3) }
    }

    @Test
    fun streamSettingsRefuseUnlistedValuesAndSequenceGaps() {
        // The runtime epoch is read from the settings' own snapshot, because each CONFIG_SET must
        // carry the current one.
        val settings = MobileStreamSettings {}
        val epoch = settings.snapshot().getString("runtimeEpoch")
        val replies = mutableListOf<JSONObject>()
        val owner = Any()
        assertNull(settings.begin(owner, "CONFIG_SET",
            """{"requestId":"6f1c2a0e-0000-4000-8000-000000000001","requestSeq":1,"runtimeEpoch":"$epoch","changes":{"targetFps":25}}""",
            replies::add))
        assertNull(settings.begin(owner, "CONFIG_GET",
            """{"requestId":"6f1c2a0e-0000-4000-8000-000000000002","requestSeq":3}""", replies::add))
        // Sequence 1 is refused because 25 fps is not an allowed value, yet it still uses up
        // sequence 1. The CONFIG_GET at sequence 3 therefore skips 2 and is
        // "request_out_of_order". The fps stays at its default of 60.
        assertEquals(listOf("invalid_changes", "request_out_of_order"), replies.map { it.getString("code") })
        assertEquals(60, settings.current().fps)
        // The next sequence in order is a change that waits for the stream to switch.
        val request = settings.begin(owner, "CONFIG_SET",
            """{"requestId":"6f1c2a0e-0000-4000-8000-000000000003","requestSeq":2,"runtimeEpoch":"$epoch","changes":{"targetFps":30}}""",
            replies::add)
        assertNotNull(request)
        // begin returns a pending request instead of applying it. The new fps is only visible
        // after commit returns true.
        assertTrue(settings.commit(request))
        assertEquals(30, settings.current().fps)
    }

    @Test
    fun aLengthPrefixedFrameWhoseFirstUnitLooksLikeAStartCodeIsConverted() {
        // A 300-byte unit's prefix 00 00 01 2c also reads as a 3-byte start code.
        val unit = ByteArray(300).also { it[0] = 0x65 }
        // The prefix 00 00 01 2c is the 4-byte length 300 (0x12c), but its first three bytes also
        // read as a start code. normalize still treats it as a length prefix and swaps it for the
        // 4-byte start code 00 00 00 01.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1) + unit, AvcBitstream.normalize(byteArrayOf(0, 0, 1, 0x2c) + unit))
        val annexB = byteArrayOf(0, 0, 0, 1) + unit
        // Input that is already in Annex B form comes back as the same array instance, so no copy
        // is made.
        assertSame(annexB, AvcBitstream.normalize(annexB))
    }

    @Test
    fun connectionPlanKeepsOnlyOnLinkLiteralsAndEndsWithTheRelay() {
        val loopback = OverviewClientEndpointPair(GatewayEndpoint("127.0.0.1", 1), GatewayEndpoint("127.0.0.1", 2))
        val named = OverviewClientEndpointPair(GatewayEndpoint("pc.local", 1), GatewayEndpoint("pc.local", 2))
        // The loopback address and the host name are both dropped. The relay, although it is also
        // listed among the LAN candidates, appears only once in the plan.
        assertEquals(listOf(relay), LanEndpointPolicy.connectionPlan(route(listOf(loopback, named, relay))))
        val local = InetAddress.getByName("10.1.2.3").address
        assertTrue(LanEndpointPolicy.sameSubnet(local, 20, InetAddress.getByName("10.1.15.9").address))
        assertFalse(LanEndpointPolicy.sameSubnet(local, 20, InetAddress.getByName("10.1.16.1").address))
        // A prefix length of 0 is refused even when the two addresses are identical.
        assertFalse(LanEndpointPolicy.sameSubnet(local, 0, local))
    }

    @Test
    fun aGrantTakesOneServiceAndUnregisteringStopsIt() {
        val source = object : OverviewClientRouteSource {
            override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit) =
                OverviewClientRouteSubscription {}
            override fun connectionFailed(route: OverviewClientRoute) = Unit
        }
        val grant = OverviewClientGrant("테스트 휴대폰", source, RuntimeInvalidationSource.NONE)
        // The registry is a process-wide object; the token it returns is the only handle to this
        // grant.
        val token = OverviewClientGrantRegistry.register(grant)
        var stops = 0
        assertEquals(grant, OverviewClientGrantRegistry.attachService(token) { stops++ })
        // A second attach while a service holds the grant throws and does not replace the first
        // service's callback.
        assertThrows(IllegalStateException::class.java) {
            OverviewClientGrantRegistry.attachService(token) { stops++ }
        }
        OverviewClientGrantRegistry.unregister(token)
        // Unregistering calls the attached service's stop callback exactly once.
        assertEquals(1, stops)
        // Once unregistered, the token no longer resolves, and attach returns null instead of
        // throwing.
        assertNull(OverviewClientGrantRegistry.attachService(token) {})
    }
}
