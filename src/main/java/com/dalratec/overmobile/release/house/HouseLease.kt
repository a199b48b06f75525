/*
 * Lease record with no validation: expiresAt is absolute, and renewAfterSeconds is a delay in
 * seconds.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

data class HouseLease(
    val leaseId: String,
    val expiresAt: Instant,
    val renewAfterSeconds: Int,
    val runtimeRole: String,
    val roleSlotIndex: Int,
    val revision: Int,
    val status: String,
)
