/*
 * Tests HouseSharedNetworkSession against HouseStandIn. session() logs in through
 * HouseSessionManager, builds a runtime context whose lease ends ten minutes after clock, and
 * hands both to the session with DriverDouble as its network driver. Paths come from
 * source(...).open(...), and the tests check their validity, the driver's permitted links and the
 * exceptions an ended path raises. clock only drives the session's notion of now, so the lease
 * test can jump past expiry without waiting, while the refusal test waits in real time for House's
 * poll.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.SharedNetworkChannel
import com.dalratec.overmobile.runtime.SharedNetworkStage
import java.io.IOException
import java.net.Socket
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.house.HouseStandIn

// The shared-network session behind the licence check: its runtime context is built by hand, its
// driver is a double (no tunnel here), and House is the stand-in on 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HouseSharedNetworkSessionTest {
    /**
     * The peer offers main on port 45200 and input on 45201, and the tests expect these channels
     * and ports on the path.
     */
    private val house = HouseStandIn(Duration.ofMinutes(15))
        .addAccount("user@example.com", "correct horse", "홍길동")
        .networkPeer(JSONArray().put(channel("main", 45200)).put(channel("input", 45201)))
    private val driver = DriverDouble()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var clock = Instant.now()
    /**
     * The same id goes into every runtime context, so endAuthorization(authorizationId) ends the
     * authorization of the session under test.
     */
    private val authorizationId = UUID.randomUUID().toString()

    @Before
    fun setUp() {
        house.start(0)
    }

    @After
    fun tearDown() {
        scope.cancel()
        house.close()
    }

    @Test
    fun acquiredUseGivesAPathToThePeersChannelsUntilAPollIsRefused() {
        val source = session(ProductId.OVERVIEW_CONTROL).source("1:1:1:1", { Instant.now().plusSeconds(600) })
        val path = source.open(SharedNetworkStage.PEER, emptyList()) { true }
        assertEquals(GatewayEndpoint("10.253.0.1", 45200), path.endpoint("main", "tcp"))
        // The path's local address is whatever address the session passed to the driver's start.
        assertEquals(driver.address, path.localAddress)
        assertTrue(path.validity.endpointExpiresAt().isAfter(Instant.now()))

        // House ends the authorization: the next poll (every 3 s) is refused with 403.
        house.endAuthorization(authorizationId)
        // Checks every 100 ms for up to 10 s, long enough for several 3 s polls, until the path's
        // validity no longer lies in the future.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (path.validity.endpointExpiresAt().isAfter(Instant.now()) && System.nanoTime() < deadline) Thread.sleep(100)
        assertFalse(path.validity.endpointExpiresAt().isAfter(Instant.now()))
        // Losing the authorization also withdraws every link the session had granted through
        // driver.permissions.
        assertTrue(driver.permitted.isEmpty())
        // A refused acquire asks the product to rebuild rather than to retry the same use.
        val refused = assertThrows(RuntimeAuthorizationException::class.java) {
            source.open(SharedNetworkStage.PEER, emptyList()) { true }
        }
        assertTrue(refused.retryable)
    }

    @Test
    fun leaseExpiryEndsThePath() {
        val session = session(ProductId.OVERDESK_CONTROLLER)
        val path = session.source(UUID.randomUUID().toString(), { Instant.now().plusSeconds(600) })
            .open(SharedNetworkStage.PEER, listOf(SharedNetworkChannel("media", "udp", 50000))) { true }
        assertEquals(listOf("main", "input"), path.channels.map { it.name })

        // Eleven minutes is past the lease's ten-minute end, which session() set from clock.
        clock = clock.plus(Duration.ofMinutes(11))
        assertFalse(path.validity.endpointExpiresAt().isAfter(clock))
        // Once the lease has expired, binding a socket throws IllegalStateException and updating
        // local channels throws IOException.
        assertThrows(IllegalStateException::class.java) { path.bindTcp(Socket(), "main") }
        assertThrows(IOException::class.java) { path.updateLocalChannels(emptyList()) }
    }

    private fun session(product: ProductId): HouseSharedNetworkSession {
        val transport = OkHttpHouseTransport(house.origin(), OkHttpClient())
        val installation = HouseInstallation("0".repeat(32), "com.dalratec.overmobile", "a".repeat(64), "Pixel", "Pixel 8", "15", "1.0.12")
        val sessions = HouseSessionManager(HouseAuthApi(transport, HouseContractParser()), MemoryStore(), installation)
        // Logs in before the session is built, so sessions already holds a HouseNativeSession.
        runBlocking { sessions.login("user@example.com", HouseSecret("correct horse")) }
        // The lease ends ten minutes after clock rather than after real time, so it expires only
        // when a test advances clock.
        val lease = HouseLease(UUID.randomUUID().toString(), clock.plus(Duration.ofMinutes(10)), 60, "manager", 1, 1, "active")
        val context = HouseRuntimeContext(authorizationId, UUID.randomUUID().toString(), lease, emptySet(), emptyMap(), false, "1.0.0")
        // now reads the field on each call, so later changes to clock reach the session.
        return HouseSharedNetworkSession(HouseSharedNetworkApi(transport, sessions, product), driver, context, scope, now = { clock })
    }

    private fun channel(name: String, port: Int) = JSONObject().put("name", name).put("protocol", "tcp").put("port", port)

    /**
     * Keeps the native session in memory, and each session() call makes a new store.
     */
    private class MemoryStore : HouseSessionStore {
        @Volatile private var session: HouseNativeSession? = null
        override fun load() = session
        override fun save(session: HouseNativeSession) { this.session = session }
        override fun clear() { session = null }
    }

    // Its engine id sorts above any other, so the peer controls each link and offers first.
    private class DriverDouble : HouseSharedNetworkDriver {
        override val engineId = "ffffffff-ffff-4fff-bfff-ffffffffffff"
        /**
         * A fixed 32-byte key, Base64-encoded.
         */
        override val publicKey: String = Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
        /**
         * These fields record what the session passed to start and to permissions, for the
         * assertions.
         */
        @Volatile var address: String? = null
        @Volatile var permitted: List<HouseNetworkLink> = emptyList()
        override fun permissions(links: List<HouseNetworkLink>) { permitted = links }
        /**
         * Always reports NEEDS_LOGIN with no second value, so nothing in these tests depends on a
         * Tailscale login.
         */
        override fun tailscaleStatus(requestLogin: Boolean) = HouseTailscaleStatus(HouseTailscaleState.NEEDS_LOGIN, null)
        override suspend fun start(address: String?) { this.address = address }
        override suspend fun close() {}
        // The answer to the peer's offer, with a host candidate as an engine on the LAN gives it.
        override fun prepare(id: String, servers: List<String>, replyTo: String?) = HouseNetworkOffer(
            UUID.randomUUID().toString(), checkNotNull(replyTo), HouseSecret("ufrag"), HouseSecret("p".repeat(22)),
            listOf("1 1 udp 2130706431 192.0.2.10 50000 typ host"),
        )
        override fun connect(link: HouseNetworkLink) {}
        override fun bindTcp(useId: String, localPort: Int, remotePort: Int) {}
        override fun remove(id: String) {}
        // A carrier is up to every peer the session permits.
        override fun ready(id: String, stage: String?) = permitted.any { it.id == id }
        /**
         * Never reports a failure, so a link that is not permitted simply stays not ready.
         */
        override fun failed(id: String, stage: String?) = false
    }
}
