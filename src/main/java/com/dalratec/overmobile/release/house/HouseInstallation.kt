/*
 * Holds an installation's identity and validates it on construction, so an invalid
 * HouseInstallation cannot exist.
 */
package com.dalratec.overmobile.release.house

data class HouseInstallation(
    val clientInstanceId: String,
    val packageName: String,
    val signingCertSha256: String,
    val deviceName: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String,
) {
    /**
     * Each failed check throws IllegalArgumentException. The hex patterns are lowercase only, so
     * an uppercase certificate digest is rejected. "1.2.3" passes the version check but
     * "1.2.3-beta" does not.
     */
    init {
        require(CLIENT_INSTANCE_ID.matches(clientInstanceId))
        require(packageName == OVERMOBILE_PACKAGE)
        require(CERTIFICATE_SHA256.matches(signingCertSha256))
        require(deviceName.length <= 255)
        require(deviceModel.length <= 255)
        require(osVersion.length <= 128)
        require(APP_VERSION.matches(appVersion))
    }

    private companion object {
        const val OVERMOBILE_PACKAGE = "com.dalratec.overmobile"
        val CLIENT_INSTANCE_ID = Regex("[0-9a-f]{32}")
        val CERTIFICATE_SHA256 = Regex("[0-9a-f]{64}")
        val APP_VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
    }
}
