package com.dalratec.overmobile.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalratec.overmobile.MainScreen
import com.dalratec.overmobile.MainUiState
import com.dalratec.overmobile.composedTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OvermobileAppTest {

    @Test
    fun loginStateShowsTheHouseLoginForm() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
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
}
