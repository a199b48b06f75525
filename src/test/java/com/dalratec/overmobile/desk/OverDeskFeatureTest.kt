/*
 * Runs OverDeskFeatureImpl end to end against a local OverDeskHost, launched with a hand-built
 * LaunchContext whose broker answers with a single approved connection to that host. Each test
 * drives the feature through start, connect, send, stop and release, and reads its progress from
 * the feature.state flow. Video and input arrive asynchronously, so tests wait on that flow with
 * first under a 30-second timeout. What the host received is checked by polling host.events, which
 * hands back the host's JSON events in arrival order. The last test reaches
 * AndroidDeskWebRtcReceiver's private observer by reflection to report an ICE failure directly.
 */
package com.dalratec.overmobile.desk

import android.app.Application
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.desk.internal.AndroidDeskWebRtcReceiver
import com.dalratec.overmobile.desk.internal.DeskVideoReceiver
import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.OverDeskConnectionBroker
import com.dalratec.overmobile.runtime.OverDeskGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource
import com.dalratec.overmobile.runtime.RuntimeLease
import com.dalratec.overmobile.runtime.RuntimeRole
import com.dalratec.overmobile.runtime.StopReason
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.webrtc.PeerConnection
import standin.overdesk.OverDeskHost

/**
 * Begins behind the licence check: the grant is built by hand, its broker answering with one
 * approval that points at the stand-in OverDesk host on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OverDeskFeatureTest {
    /**
     * Records the wall clock and elapsed realtime taken at the same moment; the approvals below
     * compute their expiries from Instant.now(), so both sides read the same machine clock.
     */
    @Before
    fun houseClock() {
        // House's Date header sets the app's clock; here the machine's clock stands in for it.
        HouseServerTime.observeHttpDate(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }

    /**
     * The approval is held back on pcApproves, so the REQUESTING state can be asserted before any
     * answer exists.
     */
    @Test
    fun approvedPcIsShownAndControlled() = runBlocking {
        // The host's auth string matches the connectionAuth that approvingBroker hands out, and
        // use closes the host even when an assertion throws.
        OverDeskHost("desk-connection-auth", 0, 1920, 1080).use { host ->
            val feature = OverDeskFeatureImpl(ApplicationProvider.getApplicationContext())
            val pcApproves = CompletableDeferred<Unit>()
            feature.start(launchContext(approvingBroker(host, "interactive", pcApproves)))
            // start alone reaches READY; no desk is contacted yet.
            assertEquals(OverDeskPhase.READY, feature.state.value.phase)

            feature.connect("1234567897")
            // Comparing against a whole OverDeskState checks that only phase and deskId have moved
            // from their defaults.
            assertEquals(OverDeskState(phase = OverDeskPhase.REQUESTING, deskId = "1234567897"), feature.state.value)
            pcApproves.complete(Unit)
            // The three conditions arrive independently (phase, first frame size, input channel),
            // so one wait covers all of them.
            val connected = withTimeout(30_000) {
                feature.state.first {
                    it.phase == OverDeskPhase.CONNECTED && it.videoWidth > 0 && it.inputStatus == DeskInputStatus.READY
                }
            }
            // Five values in one list, so a single failure message shows all of them; inputAllowed
            // is mapped to 1 or 0. Remote and video sizes are both expected to equal the host's
            // 1920x1080.
            assertEquals(listOf(1920, 1080, 1920, 1080, 1), listOf(connected.remoteWidth, connected.remoteHeight, connected.videoWidth, connected.videoHeight, if (connected.inputAllowed) 1 else 0))

            // After the button and pressed flag come x and y (640, 360), then the 1920x1080
            // reference size; the host is expected to report x and y unchanged.
            feature.send(DeskInput.MouseButton("left", true, 640, 360, 1920, 1080))
            feature.send(DeskInput.Keyboard(0x41, true))
            // Events come out in send order. poll returns null after 5 seconds, and the !! turns
            // that into a test failure.
            val click = host.events.poll(5, TimeUnit.SECONDS)!!
            val key = host.events.poll(5, TimeUnit.SECONDS)!!
            assertEquals(listOf("mouse_button", "left", 640, 360), listOf(click.get("type"), click.get("button"), click.get("x"), click.get("y")))
            assertEquals(listOf("keyboard", 0x41, true), listOf(key.get("type"), key.get("vk"), key.get("pressed")))

            feature.stop(StopReason.USER)
            // stop(USER) returns the state to the default OverDeskState, not to READY.
            assertEquals(OverDeskState(), feature.state.value)
            feature.release()
        }
    }

    /**
     * The approval arrives immediately, because the default pcApproves is already complete, but
     * its mode is unattended.
     */
    @Test
    fun unattendedApprovalIsRefused() = runBlocking {
        OverDeskHost("desk-connection-auth", 0, 1920, 1080).use { host ->
            val feature = OverDeskFeatureImpl(ApplicationProvider.getApplicationContext())
            feature.start(launchContext(approvingBroker(host, "unattended")))
            feature.connect("1234567897")
            val failed = withTimeout(30_000) { feature.state.first { it.phase == OverDeskPhase.FAILED } }
            // The refusal is final: retryAllowed is false and a fixed message is shown.
            assertEquals(false, failed.retryAllowed)
            assertEquals("PC가 연결을 허용하지 않았습니다.", failed.errorMessage)
            feature.release()
        }
    }

    /**
     * Two rejection reasons take different paths. After input_device_failed, the client sends
     * release_all and input returns to READY; after input_not_allowed, input ends as DENIED.
     */
    @Test
    fun refusedInputIsDeniedButAFailedInputDeviceReconnectsWithReleaseAllFirst() = runBlocking {
        OverDeskHost("desk-connection-auth", 0, 1920, 1080).use { host ->
            val feature = OverDeskFeatureImpl(ApplicationProvider.getApplicationContext())
            feature.start(launchContext(approvingBroker(host, "interactive")))
            feature.connect("1234567897")
            withTimeout(30_000) { feature.state.first { it.inputStatus == DeskInputStatus.READY } }

            // rejectNextInput applies only to the next input the host receives.
            host.rejectNextInput("input_device_failed")
            feature.send(DeskInput.Keyboard(0x41, true))
            // The first event the host logs after the device failure is release_all, ahead of any
            // replayed key.
            assertEquals("release_all", host.events.poll(5, TimeUnit.SECONDS)!!.get("type"))
            withTimeout(30_000) { feature.state.first { it.inputStatus == DeskInputStatus.READY } }

            host.rejectNextInput("input_not_allowed")
            feature.send(DeskInput.Keyboard(0x42, true))
            withTimeout(30_000) { feature.state.first { it.inputStatus == DeskInputStatus.DENIED } }
            feature.release()
        }
    }

    /**
     * Calls attachSurface(null) from inside the onPathUnavailable callback; the latch counts down
     * only once that call has returned, so a blocking call leaves it at 1.
     */
    @Test
    fun aSurfaceAttachedWhenTheVideoPathFailsDoesNotHangTheReceiver() {
        val attached = CountDownLatch(1)
        // lateinit lets the listener refer to the receiver it is being passed into.
        lateinit var receiver: AndroidDeskWebRtcReceiver
        receiver = AndroidDeskWebRtcReceiver(ApplicationProvider.getApplicationContext(), object : DeskVideoReceiver.Listener {
            override fun onConnected() = Unit
            override fun onFrameSize(width: Int, height: Int) = Unit
            override fun onFailure() = Unit
            override fun onPathUnavailable() = receiver.attachSurface(null).also { attached.countDown() }
        })
        // ICE fails as WebRTC reports it, through the receiver's peer observer.
        val observer = AndroidDeskWebRtcReceiver::class.java.getDeclaredField("observer")
            .apply { isAccessible = true }.get(receiver) as PeerConnection.Observer
        // Called on the test thread, just as WebRTC would report an ICE failure.
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED)
        // The await fails if onPathUnavailable never fires or if attachSurface does not return
        // within 5 seconds.
        assertTrue(attached.await(5, TimeUnit.SECONDS))
    }
}

/** A broker whose request House answers with one approval to [host], once [pcApproves] completes. */
internal fun approvingBroker(
    host: OverDeskHost,
    approvalMode: String,
    pcApproves: CompletableDeferred<Unit> = CompletableDeferred(Unit),
) = object : OverDeskConnectionBroker {
    // The broker's own deskId differs from the id the tests connect to.
    override val deskId = "9876543217"

    // Suspends until pcApproves completes, then builds a fresh approval with random ids. It echoes
    // the requested deskId as targetDeskId, points at the host's control port on loopback, and
    // expires 60 seconds from now.
    override suspend fun request(deskId: String) = pcApproves.await().let { OverDeskApprovedConnection(
        requestId = UUID.randomUUID().toString(),
        clientRequestId = UUID.randomUUID().toString(),
        targetDeskId = deskId,
        approvalMode = approvalMode,
        endpointMode = "direct",
        endpoint = GatewayEndpoint("127.0.0.1", host.controlPort()),
        lanCandidates = emptyList(),
        endpointExpiresAt = Instant.now().plusSeconds(60),
        connectionAuth = RuntimeCredential("desk-connection-auth"),
    ) }

    // Cancelling has no effect here.
    override suspend fun cancel() = Unit
}

/** The context House would have authorized for OverDesk, built by hand. */
internal fun launchContext(broker: OverDeskConnectionBroker) = LaunchContext(
    RuntimeHandle(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()),
    RuntimeLease(Instant.now().plusSeconds(600), 60, RuntimeRole.PEER, 1, 1),
    ProductId.OVERDESK_CONTROLLER,
    OverDeskGrant(broker, RuntimeInvalidationSource.NONE),
)
