/*
 * End-to-end Robolectric test of Overview Control against PcGatewayStandIn on 127.0.0.1.
 * GatewayFixture starts the gateway, builds the route and the manager LaunchContext by hand, and
 * collects the gateway's log lines and any reported route failures. waitFor polls the feature's
 * state until a condition holds. The main test follows the PC from the list, to streaming, through
 * input, settings and preview rate, back to the list, and then to stop. The second test swaps in a
 * route with a wrong credential and expects the PC to be unavailable and the route to be reported.
 */
package com.dalratec.overmobile.control

import android.graphics.SurfaceTexture
import android.view.Surface
import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.IndependentControlContext
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteId
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource
import com.dalratec.overmobile.runtime.RuntimeLease
import com.dalratec.overmobile.runtime.RuntimeRole
import com.dalratec.overmobile.runtime.StopReason
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import standin.control.PcGatewayStandIn

/** The stand-in PC gateway on 127.0.0.1 and a route to it, as House would hand them over. */
internal class GatewayFixture(credential: String = CREDENTIAL) : AutoCloseable {
    /**
     * Thread-safe lists, because the gateway's threads and the feature's threads append to them
     * while the test thread reads them.
     */
    val log = CopyOnWriteArrayList<String>()
    val failed = CopyOnWriteArrayList<OverviewClientRoute>()
    /**
     * The gateway always expects CREDENTIAL, while the route sends the constructor's `credential`,
     * so passing a different value makes the lane authentication fail. The string list repeats the
     * IndependentControlContext values below, in the same order.
     */
    val gateway: PcGatewayStandIn = PcGatewayStandIn(
        CREDENTIAL,
        listOf("member-1", "client-session-3", "manager-session-1", "client-lease-3", "manager-lease-1", "3", "1", "7", "2"),
        "Office",
    ) { log += it }.start(0, 0)
    /**
     * Must agree field by field with the gateway's list above.
     */
    val context = IndependentControlContext(
        "member-1", "client-session-3", "manager-session-1", "client-lease-3", "manager-lease-1", 3, 1, 7, 2,
    )
    /**
     * mainPort() and inputPort() are read after start, so the route points at the ports the
     * gateway actually bound.
     */
    val route = OverviewClientRoute(
        id = OverviewClientRouteId(3, 1),
        routeEpoch = 7,
        generation = 2,
        mainEndpoint = GatewayEndpoint("127.0.0.1", gateway.mainPort()),
        inputEndpoint = GatewayEndpoint("127.0.0.1", gateway.inputPort()),
        lanCandidates = emptyList(),
        clientSessionId = "client-session-3",
        connectionAuthSource = { RuntimeCredential(credential) },
        endpointValiditySource = { Instant.now().plusSeconds(600) },
        connectionContext = context,
    )
    /**
     * Delivers the one route on subscribe and appends each failed route to `failed`.
     */
    private val routes = object : OverviewClientRouteSource {
        override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit): OverviewClientRouteSubscription {
            listener(listOf(route))
            return OverviewClientRouteSubscription {}
        }

        override fun connectionFailed(route: OverviewClientRoute) {
            failed += route
        }
    }

    // Built by hand: House's runtime authorization always refuses in the stand-in.
    val launch = LaunchContext(
        RuntimeHandle(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()),
        RuntimeLease(Instant.now().plusSeconds(600), 60, RuntimeRole.MANAGER, 1, 1),
        ProductId.OVERVIEW_CONTROL,
        OverviewControlGrant(routes, RuntimeInvalidationSource.NONE),
    )

    /**
     * Closes only the gateway; the feature under test is released by each test.
     */
    override fun close() = gateway.close()

    companion object {
        // Base64url text without padding of 32 bytes counting up from 0. It is the same on every
        // run.
        val CREDENTIAL: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })

        // Runs once, when GatewayFixture is first loaded, so every fixture in the run shares the
        // primed server time.
        init {
            // House's HTTP Date feeds the server clock in the app; here it is primed once.
            HouseServerTime.observeHttpDate(System.currentTimeMillis(), 0)
        }
    }
}

internal fun waitFor(what: String, condition: () -> Boolean) {
    // Polls every 20 ms for up to 15 s of wall time, then fails with an IllegalStateException that
    // names what was awaited.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
    while (!condition()) {
        check(System.nanoTime() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OverviewControlJobTest {
    /**
     * Replaced by the wrong-credential test, which is why it is a var and why tearDown closes
     * whichever fixture is current.
     */
    private lateinit var fixture: GatewayFixture

    @Before
    fun setUp() {
        // Robolectric's MediaCodec stands in for the phone's hardware decoder.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            output.put(input)
        })
        // The decoder is registered before the fixture exists, so it is in place before any stream
        // starts.
        fixture = GatewayFixture()
    }

    @After
    fun tearDown() = fixture.close()

    @Test
    fun listsOpensControlsAndStopsAPc() {
        // A fresh feature per test; each test releases it at the end.
        val feature = OverviewControlFeatureImpl()
        runBlocking { feature.start(fixture.launch) }
        // Expects exactly one PC, available, whose name combines PC 3 with the gateway's "Office"
        // label.
        waitFor("the PC list") { feature.state.value.pcs.singleOrNull()?.let { it.available && it.name == "PC 3 · Office" } == true }
        waitFor("a preview") { "3:1" in feature.state.value.previews }

        feature.attachSurface(Surface(SurfaceTexture(0)))
        // "3:1" matches the route id (3, 1) that the preview map is keyed by.
        feature.selectPc("3:1", 1280, 720, VideoCodec.H264)
        waitFor("the video") { feature.state.value.phase == OverviewControlPhase.STREAMING }
        val stream = checkNotNull(feature.state.value.streamInfo)
        // The test expects a 640x368 stream for a PC whose input space is 1920x1080, so the two
        // sizes are tracked separately.
        assertEquals(listOf(640, 368, 1920, 1080), listOf(stream.streamWidth, stream.streamHeight, stream.inputWidth, stream.inputHeight))

        feature.send(RemoteInput.LeftButton(true))
        val text = RemoteInput.Text("안녕 PC")
        feature.send(text)
        // Blocks for up to 5 s until the gateway has acknowledged the text, so the log check below
        // sees both commands.
        text.receipt.get(5, TimeUnit.SECONDS)
        val paste = "CLIP_PASTE_B64:" + Base64.getEncoder().encodeToString("안녕 PC".toByteArray())
        // Text is sent as a paste command carrying the Base64 of its UTF-8 bytes, after the
        // left-button press.
        assertEquals(listOf("apply BTN:LD", "apply $paste (text \"안녕 PC\")"), fixture.log.filter { it.startsWith("apply") })

        // Video settings, the input backend and the preview rate go to the PC and come back applied.
        val fullHd = ControlVideoSettings("1080p", 30, 8_000, 1)
        // A setting counts as done only once details match and the pending flag has cleared,
        // meaning the PC confirmed it.
        feature.configureVideo("3:1", fullHd)
        waitFor("the video settings") { feature.state.value.details["3:1"]?.let { it.video == fullHd && !it.videoPending } == true }
        // With the 1080p setting applied, the stream width is expected to grow to 960.
        waitFor("the larger stream") { feature.state.value.streamInfo?.streamWidth == 960 }
        feature.selectInputBackend("3:1", PcInputBackend.UMDF)
        waitFor("the input backend") { feature.state.value.details["3:1"]?.let { it.backend?.backend == PcInputBackend.UMDF && !it.backendPending } == true }
        feature.configurePreview(2)
        waitFor("the preview rate") { feature.state.value.details["3:1"]?.video?.previewFps == 2 }

        feature.returnToList()
        // returnToList changes the phase to CONNECTED synchronously, without waiting on the
        // gateway.
        assertEquals(OverviewControlPhase.CONNECTED, feature.state.value.phase)
        runBlocking { feature.stop(StopReason.USER) }
        // Stopping has to close both the main lane and the input lane on the gateway side.
        waitFor("both lanes closed") { "main lane closed" in fixture.log && "input lane closed" in fixture.log }
        feature.release()
    }

    @Test
    fun aWrongLaneCredentialLeavesThePcUnavailableAndReportsTheRoute() {
        // The original fixture is closed first so its gateway does not linger; the replacement
        // route sends the reversed credential.
        fixture.close()
        fixture = GatewayFixture(credential = GatewayFixture.CREDENTIAL.reversed())
        val feature = OverviewControlFeatureImpl()
        runBlocking { feature.start(fixture.launch) }
        // The refused lane has to be reported through connectionFailed on the route source.
        waitFor("the failed route") { fixture.failed.isNotEmpty() }
        waitFor("the message") { feature.state.value.errorMessage == "PC 3 연결을 복구하고 있습니다. 연결 가능 상태가 되면 다시 열어 주세요." }
        // The PC is still listed, but marked unavailable, and the gateway logged that it refused
        // the main lane.
        assertEquals(false, feature.state.value.pcs.single().available)
        assertEquals(true, fixture.log.any { it.startsWith("main lane refused") })
        feature.release()
    }
}
