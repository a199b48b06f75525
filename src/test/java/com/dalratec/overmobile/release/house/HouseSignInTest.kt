/*
 * Exercises HouseSessionManager, HouseAppAccountSession and HouseRuntimeAuthorizer over real HTTP
 * against HouseStandIn, with the session kept through createAndroidHouseSessionStore in the app's
 * SharedPreferences. Each newManager() call builds a fresh manager over the same store and
 * installation, so a later manager sees what an earlier one saved, as a restarted app would. setUp
 * installs AndroidKeyStoreStandIn and gives the package a signature before any test builds a
 * manager.
 */
package com.dalratec.overmobile.release.house

import android.content.Context
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.AppAccount
import com.dalratec.overmobile.AppAccountException
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.android.AndroidKeyStoreStandIn
import standin.house.HouseStandIn

/** Sign-in, the stored session and the licence check, with the House stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HouseSignInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // Access tokens live 10 s, inside the client's 30 s refresh margin, so each use refreshes.
    private val house = HouseStandIn(Duration.ofSeconds(10)).addAccount("user@example.com", "correct horse", "홍길동")
    private lateinit var transport: OkHttpHouseTransport

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Robolectric installs the app unsigned; a device always reports the signer.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .signatures = arrayOf(Signature(ByteArray(32) { it.toByte() }))
        house.start(0)
        transport = OkHttpHouseTransport(house.origin(), OkHttpClient())
    }

    @After
    fun tearDown() = house.close()

    private fun newManager() = HouseSessionManager(
        HouseAuthApi(transport, HouseContractParser()),
        createAndroidHouseSessionStore(context),
        AndroidHouseInstallationProvider(context).current(),
    )

    @Test
    fun signInGivesTheMemberAndAWrongPasswordItsMessage() = runBlocking {
        val account = HouseAppAccountSession(newManager())
        // A wrong password surfaces as AppAccountException carrying the Korean message shown, not
        // as a transport error.
        val refused = runCatching { account.login("user@example.com", "wrong") }.exceptionOrNull()
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", (refused as AppAccountException).message)
        // A correct login returns the member under the display name given to addAccount, and
        // current() then reports the same member.
        assertEquals(AppAccount("홍길동"), account.login("user@example.com", "correct horse"))
        assertEquals(AppAccount("홍길동"), account.current())
    }

    @Test
    fun theStoredSessionIsRestoredRefreshedAndClearedOnLogout() = runBlocking {
        val session = newManager().login("user@example.com", HouseSecret("correct horse"))
        // Reads the raw stored value straight from SharedPreferences to check that the refresh
        // token does not appear in it as plain text.
        val blob = context.getSharedPreferences("overmobile_prod_house_session", Context.MODE_PRIVATE)
            .getString("session_blob", null)!!
        assertFalse(blob.contains(session.refreshToken.reveal()))

        val restored = newManager()
        // A new manager restores the session id from the store alone, without logging in.
        assertEquals(session.sessionId, restored.currentSession()!!.sessionId)
        // With the 10 s token lifetime this call refreshes, so the token differs from the one the
        // login returned.
        val token = restored.accessToken()
        assertNotEquals(session.accessToken.reveal(), token.reveal())
        // The rotated tokens are what the next start finds.
        assertEquals(token.reveal(), newManager().currentSession()!!.accessToken.reveal())

        restored.logout()
        // After logout, a fresh manager finds no session in the store.
        assertNull(newManager().currentSession())
    }

    @Test
    fun aProductAuthorizationIsRefused() = runBlocking {
        val manager = newManager()
        manager.login("user@example.com", HouseSecret("correct horse"))
        // create always throws "not granted", so no grant can be built for any product.
        val grants = object : HouseRuntimeGrantProvider {
            override suspend fun create(product: ProductId, context: HouseRuntimeContext) = error("not granted")
            override suspend fun close(handle: RuntimeHandle) = Unit
        }
        val api = HouseRuntimeApi(transport, manager, HouseContractParser(), "1.0.12", createAndroidHouseRuntimeRecoveryStore(context))
        val coordinator = RuntimeCoordinator(HouseRuntimeAuthorizer(api, grants))

        // House refuses OVERVIEW_CLIENT for this account, and the coordinator surfaces the refusal
        // as RuntimeAuthorizationException with the Korean message shown.
        val refused = runCatching { coordinator.start(ProductId.OVERVIEW_CLIENT) }.exceptionOrNull()
        assertEquals("이 제품을 사용할 권한이 없습니다.", (refused as RuntimeAuthorizationException).message)
        // The same message is kept in the coordinator's state as Failed.
        assertEquals(RuntimeState.Failed("이 제품을 사용할 권한이 없습니다."), coordinator.state.value)
    }
}
