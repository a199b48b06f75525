/*
 * Robolectric test that drives MainActivity through its composed texts and clicks. It builds an
 * AppContainer with a refusing authorizer and test features, opens each product tile from the APPS
 * screen, then logs out. ShellApplication returns the companion's container, so the container must
 * be assigned before buildActivity runs.
 */
package com.dalratec.overmobile

import android.app.Application
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * MainActivity with a signed-in account and a runtime that House refuses: each APPS tile reaches
 * its own product, and Logout signs out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainActivityTest.ShellApplication::class)
class MainActivityTest {
    internal class ShellApplication : Application(), HasAppContainer {
        override val appContainer: AppContainer get() = container
    }

    @Test
    fun appTilesOpenTheirProductAndLogoutSignsOut() {
        // Built with a null context, so authorization is refused; authorizer.products records each
        // product asked for, in order.
        val authorizer = TestAuthorizer(null)
        val account = TestAccountSession(AppAccount("홍길동"))
        container = AppContainer(
            null,
            null,
            account,
            false,
            RuntimeCoordinator(authorizer),
            ::TestControlFeature,
            ::TestClientFeature,
            ::TestDeskFeature,
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.composedTexts().contains("어디에 연결할까요?"))

        // The refusal leaves the app on APPS with the error showing, so the next tile can still be
        // clicked.
        activity.click("Desk ID로 연결")
        assertEquals(listOf(ProductId.OVERDESK_CONTROLLER), authorizer.products)
        assertTrue(activity.composedTexts().contains("이 제품을 사용할 권한이 없습니다."))

        // Only the last product is checked, because the earlier Desk request is still in the list.
        activity.click("내 PC 열기")
        assertEquals(ProductId.OVERVIEW_CONTROL, authorizer.products.last())

        activity.click("이 휴대폰 공유")
        assertTrue(activity.composedTexts().contains("PC에서 이 휴대폰의 화면을 볼 수 있습니다."))
        activity.click("돌아가기")

        activity.click("로그아웃")
        assertTrue(activity.composedTexts().contains("PC에서 쓰는 OverHouse 계정으로 로그인하세요."))
        assertEquals(1, account.logouts)
        // Compose is left with no frame pending when Robolectric empties the main looper.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    private companion object {
        /**
         * Read by ShellApplication; each test assigns it before the activity starts.
         */
        lateinit var container: AppContainer
    }
}
