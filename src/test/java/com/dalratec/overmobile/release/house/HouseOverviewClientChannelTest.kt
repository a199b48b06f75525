/*
 * Drives HouseOverviewClientSignalingClient through a scripted signalling conversation. The relay
 * object hands the client a socket whose receive() drains incoming and whose send() parses each
 * message into sent. The test thread reads what the client sent with next() and answers with
 * push(), event() or ack(). open() plays the attach, the register and the first routes sync, in
 * that order, and then subscribes to the session's routes so that every published list lands in
 * the routes queue for published() to take. channelId stays empty until open() reads it from the
 * attach, so event() and ack() only make sense after open().
 */
package com.dalratec.overmobile.release.house

import android.app.Application
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The overview signalling client and channel against a scripted House signalling relay (a test
 * double of the server side, played by the test through HouseSignalingConnector).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseOverviewClientChannelTest {
    /**
     * Each test instance gets fresh random ids, and the attached reply in open() echoes
     * productSessionId and leaseId back to the client.
     */
    private val authorizationId = UUID.randomUUID().toString()
    private val productSessionId = UUID.randomUUID().toString()
    private val leaseId = UUID.randomUUID().toString()
    private val url = "wss://house.example/api/native/v2/signaling/ws"
    /**
     * Runs the client's coroutines on IO threads so they can proceed while runBlocking in open()
     * blocks on next(), and tearDown cancels it after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sent = LinkedBlockingQueue<JSONObject>()
    /**
     * UNLIMITED capacity means trySend from the test thread and from connect() never suspends and
     * never fails, and the client receives messages in the order they were pushed.
     */
    private val incoming = Channel<String>(Channel.UNLIMITED)
    /**
     * Holds each list the session's route source publishes, in order, and published() takes them
     * one at a time.
     */
    private val routes = LinkedBlockingQueue<List<OverviewClientRoute>>()
    private var channelId = ""

    /**
     * Both tickets expire 60 s from now and name the same url, and only the channel ticket carries
     * the authorization and lease ids it was asked for.
     */
    private val tickets = object : HouseSignalingTicketGateway {
        override suspend fun issueTransportTicket() =
            HouseSignalingTicket("transport", HouseSecret("transport-ticket"), Instant.now().plusSeconds(60), url, null, null)

        override suspend fun issueChannelTicket(authorizationId: String, leaseId: String) =
            HouseSignalingTicket("channel", HouseSecret("channel-ticket"), Instant.now().plusSeconds(60), url, authorizationId, leaseId)
    }

    /**
     * Queues signaling.transport.ready before returning the socket, so it is the first message the
     * client receives once connected.
     */
    private val relay = object : HouseSignalingConnector {
        override suspend fun connect(websocketUrl: String, transportTicket: HouseSecret): HouseSignalingSocket {
            // Fails the handshake unless the client connects with the transport ticket rather than
            // the channel ticket.
            assertEquals("transport-ticket", transportTicket.reveal())
            incoming.trySend("""{"type":"signaling.transport.ready"}""")
            return object : HouseSignalingSocket {
                override suspend fun receive() = incoming.receive()
                override fun send(message: String) = sent.add(JSONObject(message))
                override fun close() = Unit
            }
        }
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * Waits up to 5 s for the client's next outgoing message and fails with a readable message if
     * none arrives, so a stalled handshake ends the test instead of hanging it.
     */
    private fun next(): JSONObject = checkNotNull(sent.poll(5, TimeUnit.SECONDS)) { "the client sent nothing" }

    private fun push(json: String) = incoming.trySend(json)

    private fun event(event: String) = push("""{"type":"channel.event","channelId":"$channelId","event":$event}""")

    /**
     * Answers a client command on the current channel by echoing its commandId, with event as the
     * reply body.
     */
    private fun ack(command: JSONObject, event: String) =
        push("""{"type":"channel.ack","channelId":"$channelId","commandId":"${command.getString("commandId")}","event":$event}""")

    /**
     * The main, input and audio channels sit on ports 47001, 47002 and 47003, and the published
     * route's main and input endpoints are checked against the first two.
     */
    private val endpoint = """{"mode":"tailscale","host":"100.100.1.2","channels":{"main":{"protocol":"tcp","port":47001},""" +
        """"audio":{"protocol":"tcp","port":47003},"input":{"protocol":"tcp","port":47002}}}"""
    private val expires = Instant.now().plusSeconds(300).toString()

    /**
     * Uses camelCase keys and a fresh matchId on each call; clientSlot 3 and managerSlot 1 equal
     * the 3 and 1 passed to HouseLease in open().
     */
    private fun prepare(revision: Int, epoch: Int) = event(
        """{"type":"overview.route.prepare","matchId":"${UUID.randomUUID()}","routeEpoch":$epoch,"generation":1,""" +
            """"clientSlot":3,"managerSlot":1,"endpoint":$endpoint,"endpointExpiresAt":"$expires","routesRevision":$revision}""",
    )

    /**
     * The route body uses snake_case keys and carries connectionAuth, the value the published
     * route's connectionAuthSource is expected to issue.
     */
    private fun assigned(revision: Int, epoch: Int) = event(
        """{"type":"overview.route","routesRevision":$revision,"route":{"state":"assigned","route_epoch":$epoch,"generation":1,""" +
            """"client_slot":3,"manager_slot":1,"connectionAuth":"route-connection-auth-0001","endpoint":$endpoint,"endpointExpiresAt":"$expires"}}""",
    )

    /** Opens the channel through the handshake, answering each step as House does. */
    private fun open(): HouseOverviewClientSignalingSession = runBlocking {
        val lease = HouseLease(leaseId, Instant.now().plusSeconds(600), 60, "client", 3, 1, "active")
        val context = HouseRuntimeContext(authorizationId, productSessionId, lease, setOf("overview.client.register"), mapOf("overview_client_slot_limit" to 1), false, "1.0.0")
        val client = HouseOverviewClientSignalingClient(tickets, relay, HouseContractParser(now = Instant::now), scope, now = Instant::now)
        // client.open suspends until the whole handshake is answered, so it runs on another thread
        // while this one plays House's side.
        val opening = async(Dispatchers.IO) { client.open(context) }

        val attach = next()
        assertEquals(listOf("channel.attach", "channel-ticket"), listOf(attach.getString("type"), attach.getString("ticket")))
        // The client chooses the channelId, and every later event and ack must carry it.
        channelId = attach.getString("channelId")
        push("""{"type":"channel.attached","channelId":"$channelId","product":"overview","role":"client","sessionId":"$productSessionId","leaseId":"$leaseId"}""")
        val register = next()
        assertEquals("overview.register", register.getJSONObject("message").getString("type"))
        // Registers the client in slot 3, the same slot number given to the lease above.
        ack(register, """{"type":"overview.registered","role":"client","slot":3}""")
        // The session only comes back after the registered ack, and the sync command follows it.
        val session = opening.await()

        // Every delivery starts with a full sync: an empty snapshot at revision 1.
        val sync = next()
        assertEquals("overview.routes.sync", sync.getJSONObject("message").getString("type"))
        ack(sync, """{"type":"overview.routes.sync.ack","status":"page","snapshotRevision":1,"items":[],"nextCursor":null,"complete":true}""")
        // Subscribing after the sync ack means the first list delivered is the empty snapshot,
        // which each test takes first.
        session.routes.subscribe { routes.add(it) }
        session
    }

    /**
     * Throws IllegalStateException if no list arrives within 5 s, which also ends the
     * generateSequence loops below.
     */
    private fun published(): List<OverviewClientRoute> = checkNotNull(routes.poll(5, TimeUnit.SECONDS))

    @Test
    fun aRouteIsPublishedAfterItsAcknowledgedPrepareAndWithdrawnByWaiting() {
        open()
        assertEquals(emptyList<OverviewClientRoute>(), published())

        prepare(revision = 2, epoch = 1)
        // The client answers the prepare with its own command, echoing slots 3 and 1 and
        // routeEpoch 1 from the prepare, and House must ack that command too.
        val prepareAck = next()
        assertEquals(listOf("overview.route.prepare.ack", 3, 1, 1), prepareAck.getJSONObject("message").let {
            listOf(it.getString("type"), it.getInt("clientSlot"), it.getInt("managerSlot"), it.getInt("routeEpoch"))
        })
        ack(prepareAck, """{"type":"overview.route.prepare.ack"}""")
        // The assignment's epoch 2 is later than the prepare's epoch 1, and its revision 3 follows
        // the prepare's revision 2.
        assigned(revision = 3, epoch = 2)

        // Skips any empty lists published before the assignment takes effect, and expects exactly
        // one route in the first non-empty list.
        val route = generateSequence { published() }.first { it.isNotEmpty() }.single()
        assertEquals(listOf("100.100.1.2", 47001, 47002), listOf(route.mainEndpoint.host, route.mainEndpoint.port, route.inputEndpoint.port))
        assertEquals("route-connection-auth-0001", route.connectionAuthSource.issue().value)

        // House withdraws the route: it leaves the list and its credential is refused.
        event("""{"type":"overview.route.changed","routesRevision":4,"route":{"state":"waiting","route_epoch":3,"generation":1,"client_slot":3,"manager_slot":1}}""")
        assertEquals(emptyList<OverviewClientRoute>(), generateSequence { published() }.first { it.isEmpty() })
        // The route object kept from before is still at hand, but issuing its credential now
        // throws.
        val refused = runCatching { route.connectionAuthSource.issue() }.exceptionOrNull()
        assertEquals("Overview Client route is no longer active.", (refused as RuntimeAuthorizationException).message)
    }

    @Test
    fun anAssignedRouteWithoutAnAcknowledgedPrepareIsNotPublished() {
        open()
        // Takes the empty snapshot list so that routes only holds what is published after it.
        published()
        assigned(revision = 2, epoch = 2)
        // A prepare after it shows the assignment was read; no route was published.
        prepare(revision = 3, epoch = 1)
        assertEquals("overview.route.prepare.ack", next().getJSONObject("message").getString("type"))
        // Checks every list still queued, not just the next one, so a route that was published and
        // then withdrawn would also fail the test.
        assertTrue(routes.all { it.isEmpty() })
    }
}
