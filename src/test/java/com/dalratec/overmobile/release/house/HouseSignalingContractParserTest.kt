/*
 * Checks parseSignalingTicketResponse on channel tickets. ticket() wraps a token and a websocket
 * URL in an ok response with the test's ids and a 60 s expiry, and the test feeds one valid
 * variant and three invalid ones.
 */
package com.dalratec.overmobile.release.house

import android.app.Application
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseSignalingContractParserTest {
    private val parser = HouseContractParser(now = Instant::now)
    private val authorizationId = UUID.randomUUID().toString()
    private val leaseId = UUID.randomUUID().toString()

    private fun ticket(token: String, url: String) =
        """{"ok":true,"signaling_ticket":{"kind":"channel","ticket":"$token","expires_at":"${Instant.now().plusSeconds(60)}",""" +
            """"authorization_id":"$authorizationId","lease_id":"$leaseId","websocket_url":"$url"}}"""

    @Test
    fun aChannelTicketNeedsAUrlSafeTokenAndHousesSecureSocket() {
        // The accepted ticket keeps its kind, token, authorization id and lease id exactly as
        // given.
        val parsed = parser.parseSignalingTicketResponse(ticket("aB3_-x", "wss://house.example/api/native/v2/signaling/ws"))
        assertEquals(listOf("channel", "aB3_-x", authorizationId, leaseId), listOf(parsed.kind, parsed.ticket.reveal(), parsed.authorizationId, parsed.leaseId))
        listOf(
            ticket("a/b+c", "wss://house.example/api/native/v2/signaling/ws"),
            ticket("aB3", "ws://house.example/api/native/v2/signaling/ws"),
            ticket("aB3", "wss://house.example/api/native/v2/other"),
        ).forEach { json ->
            assertTrue(json, runCatching { parser.parseSignalingTicketResponse(json) }.exceptionOrNull() is HouseContractException)
        }
    }
}
