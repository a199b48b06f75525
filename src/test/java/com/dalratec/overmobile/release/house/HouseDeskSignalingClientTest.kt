/*
 * Tests HouseDeskSignalingClient with fixed ticket gateways and a connector that returns a
 * ScriptedSocket after queueing a transport-ready frame. The house coroutine reads every command
 * the client sends and answers channel.attach and overdesk.register. It forwards all other
 * commands to requests, where tests pick up the connect request and answer through reply wrapped
 * by event. The tests cover an approval, a denial, and a repeated approval with a different
 * endpoint that invalidates the session.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Drives the desk signalling through a scripted connector: the test plays House on the socket.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HouseDeskSignalingClientTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the house loop; the whole scope is
     * cancelled in stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val socket = ScriptedSocket()
    private val url = "wss://house.test/api/native/v2/signaling/ws"
    /**
     * Peer lease valid for 600 seconds, shared by the context and the attach reply.
     */
    private val lease = HouseLease(UUID.randomUUID().toString(), Instant.now().plusSeconds(600), 60, "peer", 1, 1, "active")
    private val context = HouseRuntimeContext(
        UUID.randomUUID().toString(), UUID.randomUUID().toString(), lease,
        setOf("overdesk.peer.discover", "overdesk.connection.request", "overdesk.input.send"), emptyMap(), false, "1.0.0",
    )
    private val client = HouseDeskSignalingClient(
        ticketGateway = object : HouseSignalingTicketGateway {
            // A transport ticket valid for 60 seconds that names the test's URL.
            override suspend fun issueTransportTicket() =
                HouseSignalingTicket("transport", HouseSecret("transport-ticket"), Instant.now().plusSeconds(60), url, null, null)

            // Throws if called: the desk path gets its channel ticket from api instead.
            override suspend fun issueChannelTicket(authorizationId: String, leaseId: String) = error("not a desk ticket")
        },
        api = object : HouseDeskTicketGateway {
            // The channel ticket carries the context's authorization and lease ids, plus the desk
            // id.
            override suspend fun issue(context: HouseRuntimeContext) = HouseDeskChannelTicket(
                HouseSignalingTicket("channel", HouseSecret("channel-ticket"), Instant.now().plusSeconds(60), url, context.authorizationId, context.lease.leaseId),
                "9876543217",
            )
        },
        connector = object : HouseSignalingConnector {
            override suspend fun connect(websocketUrl: String, transportTicket: HouseSecret): HouseSignalingSocket {
                // Queued before the socket is returned, so the ready frame is the first thing the
                // client receives.
                socket.incoming.trySend("""{"type":"signaling.transport.ready"}""")
                return socket
            }
        },
        scope = scope,
        now = Instant::now,
    )

    /**
     * Unlimited, so the house loop never suspends when it forwards a command.
     */
    private val requests = Channel<JSONObject>(Channel.UNLIMITED)
    /**
     * Overwritten by every command the client sends; replies always use the latest value.
     */
    private var channelId = ""

    // Plays House on the socket: answers the attach and the register, hands on every other command.
    private val house = scope.launch {
        // Ends when sent is closed or the scope is cancelled.
        for (text in socket.sent) {
            val sent = JSONObject(text)
            channelId = sent.getString("channelId")
            when {
                sent.getString("type") == "channel.attach" -> reply(
                    JSONObject().put("type", "channel.attached").put("channelId", channelId).put("product", "overdesk")
                        .put("role", "peer").put("sessionId", context.productSessionId).put("leaseId", lease.leaseId),
                )
                // Checked only after attach, since the attach command is tested by its own type; a
                // register is acked with its commandId and a registered event.
                sent.getJSONObject("message").getString("type") == "overdesk.register" -> reply(
                    JSONObject().put("type", "channel.ack").put("channelId", channelId).put("commandId", sent.getString("commandId"))
                        .put("event", JSONObject().put("type", "overdesk.registered").put("deskId", "9876543217")),
                )
                else -> requests.send(sent)
            }
        }
    }

    /**
     * Cancels the house loop and any work the client started in the scope.
     */
    @After
    fun stop() = scope.cancel()

    @Test
    fun theApprovalOfThePcIsReturned() = runBlocking {
        val session = client.open(context, HouseRuntimeLeaseSnapshot(lease))
        // async, because request suspends until the approval event arrives.
        val approval = async { session.request("1234567897") }
        val request = connectRequest()
        reply(event(approved(request, "direct")))
        val connection = withTimeout(5_000) { approval.await() }
        // The endpoint label is the host:port string from the approval, and the approval mode is
        // the one fixed in approved.
        assertEquals(listOf("1234567897", "interactive", "127.0.0.1:45300"), listOf(connection.targetDeskId, connection.approvalMode, connection.endpoint.label))
    }

    @Test
    fun aDeniedRequestFailsWithThePcsAnswer() = runBlocking {
        val session = client.open(context, HouseRuntimeLeaseSnapshot(lease))
        // runCatching inside the async turns the failure into a value to inspect.
        val approval = async { runCatching { session.request("1234567897") } }
        val request = connectRequest()
        // A connect.ended event with reason denied has no endpoint fields.
        reply(event(ids(request).put("type", "overdesk.connect.ended").put("reason", "denied")))
        val failure = withTimeout(5_000) { approval.await() }.exceptionOrNull() as RuntimeAuthorizationException
        // The denial is expected to be final and displayable: not retryable, safe to display, with
        // a fixed message.
        assertEquals(listOf("PC에서 연결 요청을 거절했습니다.", false, true), listOf(failure.message, failure.retryable, failure.safeToDisplay))
    }

    @Test
    fun aRepeatedApprovalThatDiffersEndsTheSession() = runBlocking {
        val session = client.open(context, HouseRuntimeLeaseSnapshot(lease))
        val invalidated = CompletableDeferred<Unit>()
        // The listener completes the deferred on the first invalidation.
        session.subscribe { invalidated.complete(Unit) }
        val approval = async { session.request("1234567897") }
        val request = connectRequest()
        val first = approved(request, "direct")
        reply(event(first))
        withTimeout(5_000) { approval.await() }
        // A copy of the first approval with only the endpoint port changed.
        reply(event(JSONObject(first.toString()).put("endpoint", "127.0.0.1:45301")))
        withTimeout(5_000) { invalidated.await() }
    }

    /**
     * Fails if no forwarded command arrives within 5 seconds, or if its inner message is not a
     * connect request.
     */
    private suspend fun connectRequest(): JSONObject = withTimeout(5_000) { requests.receive() }.also {
        assertEquals("overdesk.connect.request", it.getJSONObject("message").getString("type"))
    }

    private fun reply(message: JSONObject) {
        socket.incoming.trySend(message.toString())
    }

    /**
     * Wraps an event for the current channelId.
     */
    private fun event(event: JSONObject) = JSONObject().put("type", "channel.event").put("channelId", channelId).put("event", event)

    /**
     * requestId is fixed; clientRequestId and targetDeskId are echoed from the request so the
     * client can match the answer to it.
     */
    private fun ids(request: JSONObject) = JSONObject()
        .put("requestId", "6f1c2a7e-9d43-4b8a-a0f2-3c5d7e9b1a24")
        .put("clientRequestId", request.getJSONObject("message").getString("clientRequestId"))
        .put("targetDeskId", request.getJSONObject("message").getString("deskId"))

    /**
     * approvalMode is always interactive, and only endpointMode comes from mode. The expiry is 60
     * seconds ahead, written with +00:00 in place of Z.
     */
    private fun approved(request: JSONObject, mode: String) = ids(request)
        .put("type", "overdesk.connect.approved")
        .put("approvalMode", "interactive")
        .put("endpointMode", mode)
        .put("endpoint", "127.0.0.1:45300")
        .put("lanCandidates", org.json.JSONArray())
        .put("endpointExpiresAt", Instant.now().plusSeconds(60).toString().replace("Z", "+00:00"))
        .put("connectionAuth", "desk-connection-auth")

    /**
     * incoming feeds the client's receive, and sent records what the client sends; both are
     * unlimited.
     */
    private class ScriptedSocket : HouseSignalingSocket {
        val incoming = Channel<String>(Channel.UNLIMITED)
        val sent = Channel<String>(Channel.UNLIMITED)

        override suspend fun receive(): String = incoming.receive()

        // trySend never suspends; it returns false once sent is closed.
        override fun send(message: String): Boolean = sent.trySend(message).isSuccess

        override fun close() {
            // Only incoming is closed, so a pending receive fails while sent stays open for the
            // house loop.
            incoming.close()
        }
    }
}
