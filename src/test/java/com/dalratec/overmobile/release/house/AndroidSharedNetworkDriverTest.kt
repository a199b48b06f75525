package com.dalratec.overmobile.release.house

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import sharedengine.ShadowEngine
import sharedengine.ShadowSharedengine
import standin.android.AndroidKeyStoreStandIn
import standin.android.ShadowVpnServiceBuilder

// The driver as a product start builds it, behind the licence check, with the Go engine's stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowSharedengine::class, ShadowEngine::class, ShadowVpnServiceBuilder::class],
)
class AndroidSharedNetworkDriverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Robolectric creates and binds the real service instead of answering with a set binder.
        System.setProperty("robolectric.bindRealServices", "true")
        // The system's VPN grant is given; the app's own disclosure consent is not yet.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun vpnWaitsForConsentThenTheServiceRunsTheEngineAndTheTailscaleLoginReachesTheApp() {
        // The app's networkLogin flow, written by the driver's login callback as the app wires it.
        val networkLogin = MutableStateFlow<String?>(null)
        val driver = AndroidSharedNetworkDriver(app, AndroidSharedNetworkIdentity(app, UUID.randomUUID().toString())) {
            networkLogin.value = it
        }

        val refused = runCatching { onMain { driver.start("10.253.0.2") } }.exceptionOrNull()
        assertEquals("VPN disclosure consent is required.", refused?.message)
        assertTrue(ShadowEngine.running().isEmpty())

        assertTrue(SensitivePermissionConsent.forAndroid(app).accept(SensitivePermission.VPN))
        onMain { driver.start("10.253.0.2") }
        val engine = ShadowEngine.running().single()
        assertEquals("10.253.0.2", engine.address())
        assertTrue(engine.holdsTunnel())

        driver.tailscaleStatus(true)
        assertTrue(networkLogin.value!!.startsWith("https://login.tailscale.com/"))

        onMain { driver.close() }
        assertTrue(ShadowEngine.running().isEmpty())
        assertFalse(engine.holdsTunnel())
    }

    // Runs block off the main thread while the main looper delivers the service's binding.
    private fun <T> onMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { result.await() }
    }
}
