/*
 * Runs an Android VPN service whose tunnel carries only this app's traffic to one /16 range, and
 * hands the tunnel's file descriptor to a sharedengine engine. In-process callers bind through
 * LocalBinder and call establish with an address and private key to get the running engine. The
 * service keeps that engine so onRevoke or onDestroy can close it and leave the foreground. VPN
 * permission and consent must be granted first, and establish fails while an engine already
 * exists.
 */
package com.dalratec.overmobile.release.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.dalratec.overmobile.MainActivity
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent

class SharedNetworkVpnService : VpnService() {
    inner class LocalBinder : Binder() {
        fun getService(): SharedNetworkVpnService = this@SharedNetworkVpnService
    }

    private var engine: sharedengine.Engine? = null

    /**
     * A bind with the VpnService interface action goes to VpnService's own binder; any other
     * intent, null included, gets a LocalBinder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return when (intent?.action) {
            SERVICE_INTERFACE -> super.onBind(intent)
            else -> LocalBinder()
        }
    }

    /**
     * Synchronized together with closeEngine, so setting and clearing engine never interleave.
     */
    @Synchronized
    internal fun establish(address: String, privateKey: String): sharedengine.Engine {
        check(prepare(this) == null) { "VPN permission is required." }
        check(SensitivePermissionConsent.forAndroid(this).isAccepted(SensitivePermission.VPN)) {
            "VPN disclosure consent is required."
        }
        // A second call throws IllegalStateException until closeEngine clears the field.
        check(engine == null)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel("shared-network", "공용 연결", NotificationManager.IMPORTANCE_LOW),
        )
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, "shared-network")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("Over 공용 연결")
            .setContentText("앱의 원격 연결에만 VPN을 사용 중입니다.")
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
        // From Android 14 a foreground service type is passed; older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4102, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            @Suppress("DEPRECATION")
            startForeground(4102, notification)
        }
        val descriptor = Builder()
            .setSession("Over 공용 연결")
            .setMtu(1280)
            .addAddress(address, 32)
            .addRoute("10.253.0.0", 16)
            .addAllowedApplication(packageName)
            .setBlocking(true)
            .establish() ?: error("VPN interface is unavailable.")
        // After detachFd, the ParcelFileDescriptor no longer owns the descriptor, so the engine
        // started with it takes over closing.
        val fd = descriptor.detachFd()
        return sharedengine.Sharedengine.start(fd.toLong(), address, privateKey).also {
            engine = it
        }
    }

    @Synchronized
    private fun closeEngine() {
        engine?.close()
        engine = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onRevoke() {
        closeEngine()
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        closeEngine()
        super.onDestroy()
    }
}
