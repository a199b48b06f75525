package com.dalratec.overmobile.release.house

/** Request envelope kept for releasing an interrupted runtime lease. */
data class HouseRuntimeRecoveryRecord(
    val sessionId: String,
    val installationId: String,
    val requestJson: String,
    val leaseId: String? = null,
) {
    /**
     * Keeps ids and request JSON out of logs and string output.
     */
    override fun toString(): String = "HouseRuntimeRecoveryRecord(**redacted**)"
}
