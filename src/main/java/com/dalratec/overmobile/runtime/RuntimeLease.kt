/*
 * Describes a runtime lease's expiry, renewal delay, role, role slot and revision, and rejects
 * invalid combinations at construction.
 */
package com.dalratec.overmobile.runtime

import java.time.Instant

data class RuntimeLease(
    val expiresAt: Instant,
    val renewAfterSeconds: Int,
    val role: RuntimeRole,
    val roleSlotIndex: Int,
    val revision: Int,
) {
    init {
        require(expiresAt.isAfter(Instant.EPOCH)) { "Lease expiry is invalid." }
        // The delay runs from 1 second up to 31 days, which is 31*24*60*60 = 2,678,400 seconds.
        require(renewAfterSeconds in 1..MAX_RENEW_AFTER_SECONDS) { "Lease renewal delay is invalid." }
        // The slot cap depends on the role: MANAGER allows 1..64, CLIENT allows 1..500, and PEER
        // allows any positive Int. For example, a CLIENT with slot 501 throws.
        val maximumRoleSlot = when (role) {
            RuntimeRole.MANAGER -> 64
            RuntimeRole.CLIENT -> 500
            RuntimeRole.PEER -> Int.MAX_VALUE
        }
        require(roleSlotIndex in 1..maximumRoleSlot) { "Runtime role slot is invalid." }
        require(revision > 0) { "Lease revision must be positive." }
    }

    private companion object {
        const val MAX_RENEW_AFTER_SECONDS = 31 * 24 * 60 * 60
    }
}
