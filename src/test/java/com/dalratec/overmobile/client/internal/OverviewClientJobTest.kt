package com.dalratec.overmobile.client.internal

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.client.OverviewClientFeatureImpl
import com.dalratec.overmobile.client.OverviewClientPhase
import com.dalratec.overmobile.client.capturePermission
import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverviewClientGrant
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteId
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource
import com.dalratec.overmobile.runtime.RuntimeLease
import com.dalratec.overmobile.runtime.RuntimeRole
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent
import com.dalratec.overmobile.readClientInputSetupState
import com.dalratec.overmobile.ui.ClientInputSetupState
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import standin.device.ImagePlanesStandIn
import standin.device.ScreenProjectionStandIn
import standin.device.SurfaceEncoderStandIn
import standin.overview.OverviewPcPeer

/** An Overview Client context whose one route leads to [peer]. */
internal fun peerLaunch(
    peer: OverviewPcPeer,
    sessionId: String,
    auth: String,
    failed: MutableList<OverviewClientRoute> = mutableListOf(),
): LaunchContext {
    // The route's session id, the 7 and the credential must match the values given to
    // OverviewPcPeer, or the peer would not accept the lanes. Endpoint validity is set 600 s
    // ahead.
    val route = OverviewClientRoute(
        OverviewClientRouteId(1, 1), 1, 7,
        GatewayEndpoint("127.0.0.1", peer.mainPort()),
        GatewayEndpoint("127.0.0.1", peer.inputPort()),
        emptyList(), sessionId,
        { RuntimeCredential(auth) },
        { Instant.now().plusSeconds(600) },
    )
    // subscribe hands over the single route at once, on the caller's thread. Any failure reported
    // for a route is appended to `failed`, so a test can assert that none happened.
    val routes = object : OverviewClientRouteSource {
        override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit): OverviewClientRouteSubscription {
            listener(listOf(route))
            return OverviewClientRouteSubscription {}
        }

        override fun connectionFailed(route: OverviewClientRoute) {
            failed += route
        }
    }
    // Behind the licence check: the context House would have authorized, built by hand.
    return LaunchContext(
        RuntimeHandle(
            "00000000-0000-4000-8000-000000000001",
            "00000000-0000-4000-8000-000000000002",
            "00000000-0000-4000-8000-000000000003",
        ),
        RuntimeLease(Instant.now().plusSeconds(600), 60, RuntimeRole.CLIENT, 1, 1),
        ProductId.OVERVIEW_CLIENT,
        OverviewClientGrant("테스트 휴대폰", routes, RuntimeInvalidationSource.NONE),
    )
}

/** Waits for the peer to print a matching line while the device clock runs on. */
internal fun OverviewPcPeer.sees(line: (String) -> Boolean): Boolean {
    // Makes up to 150 attempts, each waiting 100 ms on the peer and then advancing the Robolectric
    // clock by 100 ms. That bounds the wait to about 15 s and moves device time forward, since
    // that clock does not advance on its own.
    repeat(150) {
        if (await(line, 100)) return true
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [
        ScreenProjectionStandIn.ShadowProjectionManager::class,
        ScreenProjectionStandIn.ShadowProjection::class,
        ScreenProjectionStandIn.ShadowDisplay::class,
        SurfaceEncoderStandIn::class,
        ImagePlanesStandIn::class,
    ],
)
class OverviewClientJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun sharesTheScreenWithThePcAndAppliesItsInput() = runBlocking {
        // House would have answered with a Date header; the route's expiry is read on its clock.
        HouseServerTime.observeHttpDate(System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // These two values are passed to both the peer and the launch context; they must stay
        // equal.
        val sessionId = "phone-session-1"
        val auth = "route-connection-auth-0001"
        // `use` closes the peer when the block ends, including when an assertion fails.
        OverviewPcPeer(sessionId, 7, auth, 0, 0).start().use { peer ->
            val failed = mutableListOf<OverviewClientRoute>()
            val launch = peerLaunch(peer, sessionId, auth, failed)
            // The remote input the user enabled: the accessibility service bound, the keyboard
            // serving an edit field.
            val pointer = Robolectric.setupService(RemoteInputAccessibilityService::class.java)
            // Robolectric does not connect the accessibility service, so the test calls
            // onServiceConnected and allows gesture dispatch itself.
            pointer.onServiceConnected()
            shadowOf(pointer).setCanDispatchGestures(true)
            val keyboard = Robolectric.setupService(RemoteKeyboardService::class.java)
            val field = EditText(context)
            // Sets the keyboard service's private input connection by reflection to the EditText's
            // connection, so text the keyboard commits lands in `field`.
            ReflectionHelpers.setField(keyboard, "mStartedInputConnection", field.onCreateInputConnection(EditorInfo()))

            val feature = OverviewClientFeatureImpl(context)
            // The feature is expected to reach ACTIVE as soon as start returns, before the capture
            // service has run.
            feature.start(launch, capturePermission(Activity.RESULT_OK, Intent()))
            assertEquals(OverviewClientPhase.ACTIVE, feature.state.value.phase)
            // startForegroundService only records the intent under Robolectric; the test runs it.
            val service = Robolectric.buildService(
                ScreenCaptureService::class.java,
                shadowOf(context).nextStartedService,
            ).create().startCommand(0, 1).get()

            // The peer is expected to report, in turn, a key frame, a preview, and input results 2
            // and 3 as applied.
            assertTrue(peer.sees { it.startsWith("video") && it.contains("key=true") })
            assertTrue(peer.sees { it.startsWith("preview") })
            assertTrue(peer.sees { it == "input result 2 applied" })
            assertTrue(peer.sees { it == "input result 3 applied" })
            // Exactly one gesture should reach the accessibility service, and the keyboard text
            // should land in the field.
            assertEquals(1, shadowOf(pointer).gesturesDispatched.size)
            assertEquals("안녕 PC", field.text.toString())
            // The PC's change to 720p at 30 fps is applied.
            assertTrue(peer.sees { it.startsWith("CONFIG_STATE") && it.contains("\"requestSeq\":2") && it.contains("\"status\":\"ok\"") })
            // No route failure was reported during the whole session.
            assertTrue(failed.isEmpty())

            // The notification's stop action ends the share.
            service.onStartCommand(Intent(context, ScreenCaptureService::class.java).setAction(ScreenCaptureService.ACTION_STOP), 0, 2)
            // Handling the stop intent moves the feature's phase to STOPPED synchronously.
            assertEquals(OverviewClientPhase.STOPPED, feature.state.value.phase)
        }
    }

    @Test
    fun setupStateReadsTheEnabledServicesTheSelectedKeyboardAndTheConsent() {
        // With nothing set up, every flag is false, which matches the default
        // ClientInputSetupState.
        assertEquals(ClientInputSetupState(), readClientInputSetupState(context))
        val pointer = ComponentName(context, RemoteInputAccessibilityService::class.java)
        val keyboard = ComponentName(context, RemoteKeyboardService::class.java)
        // The enabled-services setting is a colon-separated list with another service first, so
        // the reader has to find this app's service among others.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example/.Reader:" + pointer.flattenToString())
        // The keyboard has to be enabled in InputMethodManager's list as well as being the default
        // input method.
        shadowOf(context.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(context.packageName, keyboard.className, "원격 키보드", null)))
        // The default input method is stored in its short flattened form.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, keyboard.flattenToShortString())
        // Accepting the accessibility consent provides the fourth flag.
        SensitivePermissionConsent.forAndroid(context).accept(SensitivePermission.ACCESSIBILITY)
        assertEquals(ClientInputSetupState(true, true, true, true), readClientInputSetupState(context))
    }
}
