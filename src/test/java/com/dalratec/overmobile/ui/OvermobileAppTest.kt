package com.dalratec.overmobile.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalratec.overmobile.MainScreen
import com.dalratec.overmobile.MainUiState
import com.dalratec.overmobile.click
import com.dalratec.overmobile.composedTexts
import com.dalratec.overmobile.control.OverviewControlPhase
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.OverviewPc
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.runtime.CatalogStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OvermobileAppTest {
    // Destroyed at each test's end, so that Compose is left with no frame pending when
    // Robolectric empties the main looper for the next test.
    private val started = mutableListOf<ActivityController<ComponentActivity>>()

    @After
    fun tearDown() {
        started.forEach { it.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun loginStateShowsTheHouseLoginForm() {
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
        assertTrue("composed texts: $texts", texts.containsAll(expected))
    }

    @Test
    fun pcListOpensTheTappedPcWithTheChosenCodec() {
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

        activity.click("HEVC")
        activity.click("노트북")
        activity.click("작업실 PC")
        assertEquals(listOf("pc-1" to VideoCodec.H265), opened)
        assertEquals(listOf(3), previewRates)
    }
}
