package com.dalratec.overmobile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.provider.Settings
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.client.OverviewClientFeatureImpl
import com.dalratec.overmobile.client.internal.ScreenCaptureService
import com.dalratec.overmobile.client.internal.peerLaunch
import com.dalratec.overmobile.client.internal.sees
import com.dalratec.overmobile.control.GatewayFixture
import com.dalratec.overmobile.control.OverviewControlFeatureImpl
import com.dalratec.overmobile.desk.OverDeskFeatureImpl
import com.dalratec.overmobile.desk.approvingBroker
import com.dalratec.overmobile.desk.launchContext
import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import standin.overdesk.OverDeskHost
import standin.device.ImagePlanesStandIn
import standin.device.ScreenProjectionStandIn
import standin.device.SurfaceEncoderStandIn
import standin.overview.OverviewPcPeer

/**
 * Each product through MainActivity and MainViewModel with its real feature, behind the licence
 * check: the runtime's authorizer hands out a hand-built context leading to the stand-in PC program.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ProductShellTest.ShellApplication::class)
class ProductShellTest {
    internal class ShellApplication : Application(), HasAppContainer {
        override val appContainer: AppContainer get() = container
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var shell: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // House's Date header sets the app's clock; here the machine's clock stands in for it.
        HouseServerTime.observeHttpDate(System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // Animations off, as for any UI test: under Robolectric each frame of a running progress
        // indicator would move the device clock on at once, past every expiry.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After
    fun tearDown() {
        shell.pause().stop().destroy()
        // Compose's main dispatcher outlives the test: it must not be left with a frame pending
        // when Robolectric empties the main looper for the next test.
        ShadowLooper.idleMainLooper()
    }

    private fun openApps(launch: LaunchContext): Activity {
        container = AppContainer(
            null,
            null,
            TestAccountSession(AppAccount("홍길동")),
            false,
            RuntimeCoordinator(TestAuthorizer(launch)),
            ::OverviewControlFeatureImpl,
            { OverviewClientFeatureImpl(app) },
            { OverDeskFeatureImpl(app) },
        )
        shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = shell.get()
        activity.await("APPS") { "어디에 연결할까요?" in it }
        return activity
    }

    @Test
    fun controlListsTheGatewaysPcAndShowsItsScreen() {
        // Robolectric's MediaCodec stands in for the phone's hardware decoder.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            output.put(input)
        })
        GatewayFixture().use { fixture ->
            val activity = openApps(fixture.launch)
            activity.click("내 PC 열기")
            activity.await("the PC list") { "PC 3 · Office" in it }
            activity.click("PC 3 · Office")
            activity.await("the CONTROL screen") { "PC 화면을 준비하고 있습니다…" in it }
            activity.createVideoSurface()
            activity.await("the PC's screen") { texts -> texts.any { it.startsWith("영상 연결됨") } }
        }
    }

    @Test
    @Config(
        shadows = [
            ScreenProjectionStandIn.ShadowProjectionManager::class,
            ScreenProjectionStandIn.ShadowProjection::class,
            ScreenProjectionStandIn.ShadowDisplay::class,
            SurfaceEncoderStandIn::class,
            ImagePlanesStandIn::class,
        ],
    )
    fun clientSharesThePhonesScreenWithThePc() {
        OverviewPcPeer("phone-session-1", 7, "route-connection-auth-0001", 0, 0).start().use { peer ->
            val activity = openApps(peerLaunch(peer, "phone-session-1", "route-connection-auth-0001"))
            activity.click("이 휴대폰 공유")
            activity.await("the share screen") { "화면 공유 시작" in it }
            activity.click("화면 공유 시작")
            // The user grants the system's screen capture dialog.
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
            activity.await("the sharing screen") { "화면 공유 중" in it }
            // startForegroundService only records the intent under Robolectric; the test runs it.
            Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            assertTrue(peer.sees { it.startsWith("video") && it.contains("key=true") })
        }
    }

    @Test
    fun deskConnectsToTheApprovingPc() {
        OverDeskHost("desk-connection-auth", 0, 1920, 1080).use { host ->
            val activity = openApps(launchContext(approvingBroker(host, "interactive")))
            activity.click("Desk ID로 연결")
            activity.await("the DESK screen") { "PC에 연결 요청" in it }
            activity.semanticsNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "desk_id" }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("1234567897"))
            activity.click("PC에 연결 요청")
            activity.await("the connected PC") { "연결됨 · 원격 입력 사용 가능" in it }
        }
    }

    /** Gives the screen's SurfaceView its surface, as the system's compositor would (Robolectric's holder has none). */
    private fun Activity.createVideoSurface() {
        val surface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            surface.takeIf { method.name == "getSurface" }
        } as SurfaceHolder
        fun find(view: View): SurfaceView? = view as? SurfaceView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        shadowOf(checkNotNull(find(window.decorView))).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /** Reads the screen until [found] holds, for at most 20 s (the machine may be loaded). */
    private fun Activity.await(what: String, found: (List<String>) -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (true) {
            val texts = composedTexts()
            if (found(texts)) return
            check(System.nanoTime() < deadline) { "Timed out waiting for $what: $texts" }
            Thread.sleep(20)
        }
    }

    private companion object {
        lateinit var container: AppContainer
    }
}
