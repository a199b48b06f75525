package com.dalratec.overmobile.release.house

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.dalratec.overmobile.BuildConfig
import java.security.MessageDigest

/**
 * Stored installation data lives under this file and key name.
 */
private const val INSTALLATION_PREFERENCES = "overmobile_prod_house_installation"

private const val CLIENT_INSTANCE_ID_KEY = "client_instance_id"

/**
 * This installation as House sees it: a stored client instance id, the package and its signing
 * certificate, and the device.
 */
internal class AndroidHouseInstallationProvider(private val context: Context) : HouseInstallationProvider {
    override fun current(): HouseInstallation {
        val preferences = context.applicationContext.getSharedPreferences(INSTALLATION_PREFERENCES, Context.MODE_PRIVATE)
        @Suppress("DEPRECATION")
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
        )
        // The first signer's certificate names the build; an unsigned package cannot sign in.
        // Android 8 (minSdk 26) has no signingInfo and reports the signer in signatures.
        @Suppress("DEPRECATION")
        val certificate = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.signingInfo?.apkContentsSigners else null
            )?.firstOrNull() ?: packageInfo.signatures?.firstOrNull() ?: throw HouseInstallationException()
        val certificateSha256 = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        // The name the user gave the phone, or its model when it has none.
        val deviceName = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.trim()?.takeIf { it.isNotEmpty() } ?: Build.MODEL
        return HouseInstallation(
            clientInstanceId = PersistentClientInstanceIdProvider(SharedPreferencesStringStore(preferences)).get(),
            packageName = context.packageName,
            signingCertSha256 = certificateSha256,
            deviceName = deviceName.take(255),
            deviceModel = Build.MODEL.take(255),
            osVersion = Build.VERSION.RELEASE.take(128),
            appVersion = BuildConfig.VERSION_NAME,
        )
    }
}
