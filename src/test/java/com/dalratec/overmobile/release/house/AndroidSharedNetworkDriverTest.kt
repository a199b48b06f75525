/*
 * Tests AndroidSharedNetworkDriver under Robolectric, with the shared engine and
 * VpnService.Builder shadowed. The first test follows the driver from a start refused for missing
 * disclosure consent, through a running engine and the Tailscale login URL reaching the app, to
 * close. The second test joins HouseStandIn, a logged-in session and
 * HouseNetworkRuntimeGrantProvider around the hand-built PcGrants. It checks that overview routes
 * and desk approvals both open shared paths at the PEER and TAILSCALE stages, and that once House
 * ends the authorization the path expires and close is refused with 403. Every blocking call goes
 * through onMain, because the service's binding is delivered on the main looper.
 */
package com.dalratec.overmobile.release.house

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.OverDeskConnectionBroker
import com.dalratec.overmobile.runtime.OverDeskGrant
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteId
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.ProductRuntimeGrant
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent
import com.dalratec.overmobile.runtime.SharedNetworkStage
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import sharedengine.ShadowEngine
import sharedengine.ShadowSharedengine
import sharedengine.Sharedengine
import standin.android.AndroidKeyStoreStandIn
import standin.android.ShadowVpnServiceBuilder
import standin.house.HouseStandIn

// The driver as a product start builds it, behind the licence check, with the Go engine's stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowSharedengine::class, ShadowEngine::class, ShadowVpnServiceBuilder::class],
)
class AndroidSharedNetworkDriverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Installed before any code reads or writes keys.
        AndroidKeyStoreStandIn.install()
        // No engine left by an earlier test that failed before closing its own.
        ShadowEngine.reset()
        // Robolectric creates and binds the real service instead of answering with a set binder.
        System.setProperty("robolectric.bindRealServices", "true")
        // The system's VPN grant is given; the app's own disclosure consent is not yet.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Cleared so later tests in the same JVM get Robolectric's default binding again.
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun vpnWaitsForConsentThenTheServiceRunsTheEngineAndTheTailscaleLoginReachesTheApp() {
        // The app's networkLogin flow, written by the driver's login callback as the app wires it.
        val networkLogin = MutableStateFlow<String?>(null)
        // The last argument is the login callback; here it stores the URL where the app would read
        // it.
        val driver = AndroidSharedNetworkDriver(app, AndroidSharedNetworkIdentity(app, UUID.randomUUID().toString())) {
            networkLogin.value = it
        }

        // The refusal surfaces as the exception that onMain rethrows from start.
        val refused = runCatching { onMain { driver.start("10.253.0.2") } }.exceptionOrNull()
        assertEquals("VPN disclosure consent is required.", refused?.message)
        // A refused start leaves no engine behind.
        assertTrue(ShadowEngine.running().isEmpty())

        // accept returns true when the consent is recorded.
        assertTrue(SensitivePermissionConsent.forAndroid(app).accept(SensitivePermission.VPN))
        onMain { driver.start("10.253.0.2") }
        // single also asserts that exactly one engine is running.
        val engine = ShadowEngine.running().single()
        assertEquals("10.253.0.2", engine.address())
        assertTrue(engine.holdsTunnel())

        // Reporting a Tailscale status makes the driver pass a login URL to its callback; the URL
        // is checked only by prefix.
        driver.tailscaleStatus(true)
        assertTrue(networkLogin.value!!.startsWith("https://login.tailscale.com/"))

        onMain { driver.close() }
        // close stops the engine and releases its tunnel.
        assertTrue(ShadowEngine.running().isEmpty())
        assertFalse(engine.holdsTunnel())
    }

    @Test
    fun grantedRoutesAndDeskConnectionsOpenSharedPathsToThePcOverPeerAndTailscale() {
        // House's peer exposes a single tcp channel named main on port 45200; every open below
        // expects exactly that channel list.
        val house = HouseStandIn(Duration.ofMinutes(15)).addAccount("user@example.com", "correct horse", "홍길동")
            .networkPeer(JSONArray().put(JSONObject().put("name", "main").put("protocol", "tcp").put("port", 45200)))
        house.start(0)
        // A real HTTP transport against House's local origin.
        val transport = OkHttpHouseTransport(house.origin(), OkHttpClient())
        val installation = HouseInstallation("0".repeat(32), "com.dalratec.overmobile", "a".repeat(64), "Pixel", "Pixel 8", "15", "1.0.12")
        val sessions = HouseSessionManager(HouseAuthApi(transport, HouseContractParser()), createAndroidHouseSessionStore(app), installation)
        // The same identity is used by the driver the provider builds, so the engine identity
        // written next is the one in use.
        val identity = AndroidSharedNetworkIdentity(app, UUID.randomUUID().toString())
        // An engine id below any other, so the phone controls the link and offers first.
        identity.write("engine-identity", JSONObject().put("id", "00000000-0000-4000-8000-000000000001")
            .put("private", Sharedengine.newPrivateKey()).toString().toByteArray())
        val networkLogin = MutableStateFlow<String?>(null)
        // As the release app joins them, around House's product grants (built by hand: House refuses
        // every authorization here).
        val provider = HouseNetworkRuntimeGrantProvider(PcGrants, { HouseSharedNetworkApi(transport, sessions, it) }) {
            AndroidSharedNetworkDriver(app, identity) { networkLogin.value = it }
        }
        // Consent is given before the provider builds a driver; without it, start is refused as in
        // the first test.
        assertTrue(SensitivePermissionConsent.forAndroid(app).accept(SensitivePermission.VPN))
        try {
            onMain {
                // Logs in first, so sessions holds a session when the shared-network API is
                // called.
                sessions.login("user@example.com", HouseSecret("correct horse"))
                val control = context()
                val grant = provider.create(ProductId.OVERVIEW_CONTROL, control) as OverviewControlGrant
                var route: OverviewClientRoute? = null
                // PcGrants calls the listener synchronously on subscribe, so route is set before
                // the next line; single fails if there is not exactly one route.
                grant.routes.subscribe { route = it.single() }
                val routeSource = route!!.sharedNetwork!!
                // The PEER stage opens at once; use closes the path after the check.
                routeSource.open(SharedNetworkStage.PEER, emptyList()) { true }.use { assertEquals(listOf("main"), it.channels.map { c -> c.name }) }
                // Tailscale first asks for its login, which the user completes in a browser.
                assertThrows(RuntimeAuthorizationException::class.java) { routeSource.open(SharedNetworkStage.TAILSCALE, emptyList()) { true } }
                // Completes the login with the URL the driver passed to its callback.
                ShadowEngine.completeLogin(networkLogin.value)
                routeSource.open(SharedNetworkStage.TAILSCALE, emptyList()) { true }.use { assertEquals(listOf("main"), it.channels.map { c -> c.name }) }
                // Closing the overview handle stops the engine before the desk part starts.
                provider.close(control.handle())
                assertTrue(ShadowEngine.running().isEmpty())

                val desk = context()
                // A second context for the desk product; its broker answers with an approval in
                // shared endpoint mode.
                val approved = (provider.create(ProductId.OVERDESK_CONTROLLER, desk) as OverDeskGrant).broker.request("9876543217")
                approved.sharedNetwork!!.open(SharedNetworkStage.PEER, emptyList()) { true }.use { assertEquals(listOf("main"), it.channels.map { c -> c.name }) }
                val path = approved.sharedNetwork!!.open(SharedNetworkStage.TAILSCALE, emptyList()) { true }
                // Over TAILSCALE, the main tcp channel resolves to the PC's address and port from
                // PcGrants.
                assertEquals(GatewayEndpoint("10.253.0.1", 45200), path.endpoint("main", "tcp"))
                // House ends the authorization: the next poll is refused, and so are the uses' releases.
                house.endAuthorization(desk.authorizationId)
                // Polls every 100 ms for up to 10 seconds until the path's expiry is no longer in
                // the future.
                withTimeout(10_000) { while (path.validity.endpointExpiresAt().isAfter(Instant.now())) delay(100) }
                // close is refused by House with HouseServiceException; any other exception type
                // fails the cast.
                val refused = runCatching { provider.close(desk.handle()) }.exceptionOrNull() as HouseServiceException
                assertEquals(403, refused.statusCode)
                // The engine is stopped even though the close was refused.
                assertTrue(ShadowEngine.running().isEmpty())
            }
        } finally {
            // Closes House even if the block throws.
            house.close()
        }
    }

    /**
     * Each call gives fresh authorization, session and lease ids, with a lease 600 seconds ahead
     * and no scopes.
     */
    private fun context() = HouseRuntimeContext(
        UUID.randomUUID().toString(), UUID.randomUUID().toString(),
        HouseLease(UUID.randomUUID().toString(), Instant.now().plusSeconds(600), 60, "manager", 1, 1, "active"),
        emptySet(), emptyMap(), false, "1.0.0",
    )

    /**
     * Builds the handle the provider expects from the context's three ids.
     */
    private fun HouseRuntimeContext.handle() = RuntimeHandle(authorizationId, productSessionId, lease.leaseId)

    // House's grants for a PC at 10.253.0.1 on the shared network: one route, and one approved desk connection.
    private object PcGrants : HouseRuntimeGrantProvider {
        private val pc = GatewayEndpoint("10.253.0.1", 45200)

        // Returns an OverDeskGrant for OVERDESK_CONTROLLER and an OverviewControlGrant for every
        // other product.
        override suspend fun create(product: ProductId, context: HouseRuntimeContext): ProductRuntimeGrant {
            // One expiry, 600 seconds ahead, shared by the approval and the route.
            val expiry = Instant.now().plusSeconds(600)
            if (product == ProductId.OVERDESK_CONTROLLER) {
                return OverDeskGrant(object : OverDeskConnectionBroker {
                    override val deskId = "9876543217"
                    // Every request returns an unattended approval in shared mode to the PC, with
                    // no LAN candidates.
                    override suspend fun request(deskId: String) = OverDeskApprovedConnection(
                        UUID.randomUUID().toString(), UUID.randomUUID().toString(), deskId, "unattended", "shared",
                        pc, emptyList(), expiry, RuntimeCredential("desk-connection-auth"),
                    )
                    override suspend fun cancel() = Unit
                }, RuntimeInvalidationSource.NONE)
            }
            // The route reaches the PC directly, with no LAN candidates; its auth and expiry come
            // from lambdas.
            val route = OverviewClientRoute(
                OverviewClientRouteId(3, 1), 7, 2, pc, pc, emptyList(), "client-session-3",
                { RuntimeCredential("route-auth") }, { expiry }, endpointMode = "shared",
            )
            return OverviewControlGrant(object : OverviewClientRouteSource {
                override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit): OverviewClientRouteSubscription {
                    // The listener is called once, synchronously, with the single route; the
                    // subscription it returns does nothing.
                    listener(listOf(route))
                    return OverviewClientRouteSubscription {}
                }
                override fun connectionFailed(route: OverviewClientRoute) = Unit
            }, RuntimeInvalidationSource.NONE)
        }

        // Closing succeeds without contacting anyone.
        override suspend fun close(handle: RuntimeHandle) = Unit
    }

    // Runs block off the main thread while the main looper delivers the service's binding.
    private fun <T> onMain(block: suspend () -> T): T {
        // block runs on the IO dispatcher, so the test thread stays free to drive the main looper.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // The main looper is idled every 10 ms until block finishes; otherwise a binding posted to
        // the main looper would never be delivered.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // await rethrows block's exception, which is how a refused start reaches the caller.
        return runBlocking { result.await() }
    }
}
