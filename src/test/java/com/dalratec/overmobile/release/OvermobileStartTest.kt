package com.dalratec.overmobile.release

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dalratec.overmobile.MainActivity
import com.dalratec.overmobile.click
import com.dalratec.overmobile.composedTexts
import com.dalratec.overmobile.semanticsNodes
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.android.AndroidKeyStoreStandIn
import standin.house.HouseStandIn

/**
 * The program as it starts from its icon: the real Application and MainActivity, with the House
 * stand-in as House.
 */
@RunWith(RobolectricTestRunner::class)
class OvermobileStartTest {
    private val house = HouseStandIn(Duration.ofMinutes(15)).addAccount("user@example.com", "correct horse", "홍길동")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Robolectric installs the app unsigned; a device always reports the signer.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .signatures = arrayOf(Signature(ByteArray(32) { it.toByte() }))
        house.start(0)
        System.setProperty("overmobile.house.origin", house.origin())
    }

    // Every activity a test starts; those still alive are destroyed at its end, so that Compose is
    // left with no frame pending when Robolectric empties the main looper for the next test.
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        started.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
        house.close()
        System.clearProperty("overmobile.house.origin")
    }

    @Test
    fun signInStoredSessionAndLogout() {
        val controller = launch()
        val activity = controller.get()
        activity.waitForText("로그인")

        activity.type("login_identifier", "user@example.com")
        activity.tap("login_submit")
        activity.waitForText("비밀번호를 입력해 주세요.")

        activity.type("login_password", "wrong")
        activity.tap("login_submit")
        activity.waitForText("아이디 또는 비밀번호가 올바르지 않습니다.")

        activity.type("login_password", "correct horse")
        activity.tap("login_submit")
        activity.waitForText("어디에 연결할까요?")
        assertTrue(activity.composedTexts().any { "홍길동" in it })

        // A new activity over the stored session opens on APPS.
        controller.pause().stop().destroy()
        val restarted = launch().get()
        restarted.waitForText("어디에 연결할까요?")

        restarted.click("로그아웃")
        restarted.waitForText("로그인")
    }

    @Test
    fun everyProductIsRefusedByTheLicenceCheck() {
        val first = launch()
        val activity = first.get()
        activity.waitForText("로그인")
        activity.type("login_identifier", "user@example.com")
        activity.type("login_password", "correct horse")
        activity.tap("login_submit")
        activity.waitForText("어디에 연결할까요?")

        activity.click("내 PC 열기")
        // The VPN disclosure: its privacy link opens the browser, its refusal starts nothing.
        activity.tap("privacy_policy")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivityForResult.intent.action)
        activity.tap("disclosure_decline")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue("어디에 연결할까요?" in activity.composedTexts())

        activity.click("내 PC 열기")
        activity.tap("disclosure_accept")
        activity.grantVpn()
        activity.waitForText("이 제품을 사용할 권한이 없습니다.")
        assertTrue("어디에 연결할까요?" in activity.composedTexts())
        first.pause().stop().destroy()

        // Each product from a fresh screen over the stored session, so no earlier message stands.
        val desk = launch()
        desk.get().waitForText("어디에 연결할까요?")
        desk.get().click("Desk ID로 연결")
        desk.get().grantVpn()
        desk.get().waitForText("이 제품을 사용할 권한이 없습니다.")
        assertTrue("어디에 연결할까요?" in desk.get().composedTexts())
        desk.pause().stop().destroy()

        // The phone share asks Android for the screen first; House then refuses it on its screen.
        val client = launch().get()
        client.waitForText("어디에 연결할까요?")
        client.click("이 휴대폰 공유")
        client.grantVpn()
        client.tap("share_start")
        val capture = shadowOf(client).nextStartedActivityForResult
        shadowOf(client).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        client.waitForText("이 제품을 사용할 권한이 없습니다.")
        assertTrue("PC에서 이 휴대폰의 화면을 볼 수 있습니다." in client.composedTexts())

        // While the accessibility service is off, the setup card's continue opens its settings.
        client.tap("client_setup_next")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(client).nextStartedActivityForResult.intent.action)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also(started::add)

    // Android's VPN consent, when it asks for it.
    private fun Activity.grantVpn() {
        shadowOf(this).nextStartedActivityForResult?.let { shadowOf(this).receiveResult(it.intent, Activity.RESULT_OK, null) }
    }

    private fun Activity.type(tag: String, text: String) {
        val node = semanticsNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    private fun Activity.tap(tag: String) {
        val node = semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: throw AssertionError("no \"$tag\"; the screen shows ${composedTexts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    // House answers on its own thread: the main looper is idled until the screen shows text.
    private fun Activity.waitForText(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (text !in composedTexts()) {
            assertTrue("waiting for \"$text\"; the screen shows ${composedTexts()}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
