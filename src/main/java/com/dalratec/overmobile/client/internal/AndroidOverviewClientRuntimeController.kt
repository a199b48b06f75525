/*
 * Connects Android screen capture to the Overview Client grant registry. start registers the
 * grant, keeps the returned token and launches ScreenCaptureService in the foreground with the
 * projection result and that token as extras. Service state callbacks reach the listener only when
 * their token matches the current one, so reports tied to an earlier grant are dropped. stop and
 * release unregister the grant, which also runs any stop callback the service attached to it.
 */
package com.dalratec.overmobile.client.internal

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dalratec.overmobile.client.AndroidCapturePermission
import com.dalratec.overmobile.client.CapturePermission
import com.dalratec.overmobile.client.OverviewClientRuntimeController
import com.dalratec.overmobile.runtime.OverviewClientGrant

internal class AndroidOverviewClientRuntimeController(
    context: Context,
) : OverviewClientRuntimeController {

    private val appContext = context.applicationContext
    private val serviceListener = ScreenCaptureService.StateListener { token, statusMessage, phase ->
        if (token != null && token == grantToken) {
            listener?.onStateChanged(statusMessage!!, phase!!)
        }
    }
    private var listener: OverviewClientRuntimeController.Listener? = null
    private var grantToken: String? = null

    override fun setListener(listener: OverviewClientRuntimeController.Listener?) {
        this.listener = listener
        // A null listener also detaches this controller from the service, so updates stop
        // arriving.
        if (listener == null) {
            ScreenCaptureService.clearStateListener(serviceListener)
        } else {
            ScreenCaptureService.setStateListener(serviceListener)
        }
    }

    override fun start(
        permission: CapturePermission,
        grant: OverviewClientGrant,
    ) {
        val androidPermission = permission as? AndroidCapturePermission
            ?: throw IllegalArgumentException("Android MediaProjection permission is required.")
        // Only one grant at a time: a second start throws until stop or release clears the token.
        check(grantToken == null) { "Overview Client grant is already registered." }
        val token = OverviewClientGrantRegistry.register(grant)
        grantToken = token
        val intent = Intent(appContext, ScreenCaptureService::class.java).apply {
            action = ScreenCaptureService.ACTION_START
            putExtra("capture_result_code", androidPermission.resultCode)
            putExtra("capture_data", androidPermission.data)
            putExtra("grant_token", token)
        }
        // If the service cannot be started, the grant is unregistered and the token cleared before
        // rethrowing, so a later start passes the check.
        try {
            ContextCompat.startForegroundService(appContext, intent)
        } catch (error: Throwable) {
            clearGrant(token)
            throw error
        }
    }

    override fun stop() {
        // With no token, unregister does nothing, but the service is still asked to stop.
        clearGrant(grantToken)
        appContext.stopService(Intent(appContext, ScreenCaptureService::class.java))
    }

    /**
     * Does not stop the service directly; unregistering the grant runs any stop callback the
     * service attached.
     */
    override fun release() {
        ScreenCaptureService.clearStateListener(serviceListener)
        clearGrant(grantToken)
        listener = null
    }

    override val isRemoteInputAvailable: Boolean
        get() = RemoteInputAccessibilityService.isAvailable()

    private fun clearGrant(token: String?) {
        OverviewClientGrantRegistry.unregister(token)
        // The field is cleared only if it still holds this token.
        if (grantToken == token) {
            grantToken = null
        }
    }
}
