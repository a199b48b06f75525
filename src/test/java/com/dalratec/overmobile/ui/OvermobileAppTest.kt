/*
 * Tests the Compose UI and its input and video helpers under Robolectric. Each Compose test builds
 * a bare ComponentActivity and records its controller in started, so tearDown can pause, stop and
 * destroy it. The test then sets content and reads composed texts or semantics nodes, or clicks by
 * text, through shared helpers. Actions are lambdas that append to local lists, so each assertion
 * compares the exact sequence of callbacks an interaction produced. The surface and gesture tests
 * drive DeskTextureView and RemoteSurfaceGestureHandler directly, the latter by dispatching raw
 * MotionEvents to the content view.
 */
package com.dalratec.overmobile.ui

import android.app.Application
import android.graphics.SurfaceTexture
import android.provider.Settings
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.MainScreen
import com.dalratec.overmobile.MainUiState
import com.dalratec.overmobile.click
import com.dalratec.overmobile.composedTexts
import com.dalratec.overmobile.semanticsNodes
import com.dalratec.overmobile.control.OverviewControlPhase
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.OverviewPc
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.StreamInfo
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.runtime.CatalogStatus
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OvermobileAppTest {
    // Destroyed at each test's end, so that Compose is left with no frame pending when
    // Robolectric empties the main looper for the next test.
    private val started = mutableListOf<ActivityController<ComponentActivity>>()

    @After
    fun tearDown() {
        // Each activity is paused, stopped and destroyed in that order.
        started.forEach { it.pause().stop().destroy() }
        // Runs the tasks that destruction posted, so none is left queued for the next test.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun loginStateShowsTheHouseLoginForm() {
        // setup() takes the activity through create, start and resume before content is set.
        // also(started::add) puts its controller on the list that tearDown destroys.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also(started::add).get()
        activity.setContent {
            OvermobileApp(
                MainUiState(
                    screen = MainScreen.LOGIN,
                    errorMessage = "아이디와 비밀번호를 입력하세요.",
                    loginRequiresPassword = true,
                    manualConnectionConfiguration = false,
                ),
                OvermobileActions(),
            )
        }
        val texts = activity.composedTexts()
        val expected = listOf(
            "OverMobile",
            "로그인",
            "PC에서 쓰는 OverHouse 계정으로 로그인하세요.",
            "아이디",
            "비밀번호",
            "아이디와 비밀번호를 입력하세요.",
            "개인정보처리방침",
        )
        // containsAll checks presence only: order and extra texts are allowed. The failure message
        // prints every composed text, to show what was there instead.
        assertTrue("composed texts: $texts", texts.containsAll(expected))
    }

    @Test
    fun pcListOpensTheTappedPcWithTheChosenCodec() {
        // Both recorders keep every call in order, so the assertions below catch extra or repeated
        // callbacks as well as missing ones.
        val opened = mutableListOf<Pair<String, VideoCodec>>()
        val previewRates = mutableListOf<Int>()
        val control = OverviewControlState(
            phase = OverviewControlPhase.CONNECTED,
            pcs = listOf(OverviewPc("pc-1", "작업실 PC", "m1", "windows", 1920, 1080), OverviewPc("pc-2", "노트북", "m2", "windows", 1280, 720, available = false)),
            catalogStatus = CatalogStatus.CURRENT,
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also(started::add).get()
        activity.setContent {
            OvermobileApp(
                MainUiState(screen = MainScreen.PC_LIST, control = control, manualConnectionConfiguration = false),
                OvermobileActions(onSelectPc = { id, codec -> opened += id to codec }, onControlPreview = { previewRates += it }),
            )
        }
        assertTrue(activity.composedTexts().containsAll(listOf("작업실 PC", "노트북", "오프라인")))

        // The codec is picked before any PC, and then the unavailable PC is tapped. Only the tap
        // on the available PC may reach onSelectPc, and it must carry the H265 codec that the HEVC
        // chip chose.
        activity.click("HEVC")
        activity.click("노트북")
        activity.click("작업실 PC")
        assertEquals(listOf("pc-1" to VideoCodec.H265), opened)
        // Across the whole sequence, onControlPreview must have fired exactly once, with 3.
        assertEquals(listOf(3), previewRates)
    }

    @Test
    fun controlHeaderOpensTheComposerAndTheDockOpensTheInputControls() {
        // Animations off: each frame of the waiting spinner would move the clock on at once.
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Application>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also(started::add).get()
        // A default OverviewControlState with three no-op callbacks is all the screen is given.
        activity.setContent { ControlScreen(OverviewControlState(), {}, {}, {}) }
        activity.click("완료")
        assertTrue(activity.composedTexts().contains("전송할 텍스트"))

        activity.onBackPressedDispatcher.onBackPressed()
        // An open menu's popup asks for every frame; frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        activity.click("더보기 ▾")
        // Moving the paused clock on by 100 ms runs the frames that lay out the popup, so its item
        // can be found and clicked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        activity.click("도움말")
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The choreographer is resumed before the semantics tree is read, so frames are no longer
        // held back by the clock.
        ShadowChoreographer.setPaused(false)
        // ContentDescription holds a list per node, and nodes without one give an empty list, so
        // flatMap collects every description in the tree.
        val descriptions = activity.semanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        assertTrue("descriptions: $descriptions", "입력 제어 닫기" in descriptions)
    }

    @Test
    fun deskVideoViewHandsItsLiveSurfaceToANewCallback() {
        val view = DeskTextureView(ApplicationProvider.getApplicationContext<Application>())
        val first = mutableListOf<Surface?>()
        val second = mutableListOf<Surface?>()
        // The first callback is registered before any surface exists, so it gets nothing until the
        // texture becomes available.
        view.update(true) { first += it }
        // The listener method is called directly with a 1 by 1 texture, as if the view's surface
        // had just come up.
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
        view.update(true) { second += it }
        // After the second update, the first callback has received the surface and then null. The
        // second received that same Surface object, not a new one.
        assertEquals(listOf(first[0], null), first)
        assertEquals(first.take(1), second)
        // Frees the view's texture and surface once the assertions are done.
        view.release()
    }

    @Test
    fun stillHoldRightClicksWhenTheFingerLifts() {
        val buttons = mutableListOf<Pair<Boolean, Boolean>>()
        // Only the button callback records, as (right, down) pairs; the other callbacks discard
        // their input.
        val session = RemoteInputSession(100, 100, { _, _ -> }, { right, down -> buttons += right to down }, {}, { _, _, _ -> })
        val haptics = object : HapticFeedback {
            override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) = Unit
        }
        val handler = RemoteSurfaceGestureHandler(
            true, false, StreamInfo(VideoCodec.H264, 100, 100, 100, 100, 1), mutableStateOf(IntSize(100, 100)), haptics,
            mutableStateOf(Offset.Zero), mutableFloatStateOf(1f), session, mutableStateOf<(RemoteInput) -> Unit>({}),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also(started::add).get()
        activity.setContent { Box(Modifier.fillMaxSize().pointerInput(Unit, handler)) }
        // Lets the content lay out, so the pointerInput handler is attached before any touch
        // arrives.
        ShadowLooper.idleMainLooper()
        // One finger held still for 700 ms: no event comes between the down and the lift.
        val view = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Both events share down time 1000, with event times 1000 and 1700. The hold therefore
        // lasts 700 ms, at the centre (50, 50) of the 100 by 100 area.
        view.dispatchTouchEvent(MotionEvent.obtain(1_000, 1_000, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(1_000, 1_700, MotionEvent.ACTION_UP, 50f, 50f, 0))
        // Expected: a left press and release, then a right press and release.
        assertEquals(listOf(false to true, false to false, true to true, true to false), buttons)
    }
}
