/*
 * Holds the latest lease in an AtomicReference so concurrent readers always see one whole lease.
 * It accepts a replacement only for the same lease, role and slot with a higher revision.
 */
package com.dalratec.overmobile.release.house

import java.util.concurrent.atomic.AtomicReference

/** Thread-safe holder of the latest accepted lease. */
class HouseRuntimeLeaseSnapshot(initialLease: HouseLease) {
    private val lease = AtomicReference(initialLease)

    fun current(): HouseLease = lease.get()

    /**
     * If another thread swaps the lease between get and compareAndSet, the loop retries. An
     * identical lease returns before any check, and a failed check throws
     * IllegalArgumentException.
     */
    fun update(next: HouseLease) {
        while (true) {
            val current = lease.get()
            if (next == current) return
            require(next.leaseId == current.leaseId)
            require(next.runtimeRole == current.runtimeRole)
            require(next.roleSlotIndex == current.roleSlotIndex)
            require(next.status == "active")
            require(next.revision > current.revision)
            if (lease.compareAndSet(current, next)) return
        }
    }
}
