/*
 * Keeps one entry per lease id and turns it into a grant over a desk signaling session, with one
 * mutex guarding the map and every entry. create registers the entry before opening signaling, so
 * updates that arrive during the open land in the lease snapshot given to open. The newest
 * revision is then pushed once the session exists. close drops the entry and cancels its session
 * outside the lock.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.OverDeskGrant
import com.dalratec.overmobile.runtime.RuntimeHandle
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class HouseDeskGrantProvider(
    private val signaling: HouseDeskSignalingGateway,
    private val now: () -> Instant,
) {
    private val mutex = Mutex()
    private val sessions = mutableMapOf<String, Pending>()

    suspend fun create(context: HouseRuntimeContext): OverDeskGrant {
        val pending = Pending(context)
        mutex.withLock {
            // A lease id that is still registered makes a second create fail with
            // IllegalStateException before signaling opens.
            check(sessions.putIfAbsent(context.lease.leaseId, pending) == null)
        }
        var opened: HouseDeskSignalingSession? = null
        return try {
            val session = signaling.open(context, pending.lease)
            opened = session
            mutex.withLock {
                // If close ran while open was suspended, the entry is gone and this check throws,
                // so the catch cancels the fresh session.
                check(sessions[context.lease.leaseId] === pending)
                pending.session = session
                // Example: the session opened at revision 3 and update meanwhile moved latest to
                // 5, so the session receives revision 5 here.
                if (pending.latest.lease.revision > context.lease.revision) {
                    session.updateRuntimeLease(pending.latest.lease)
                }
            }
            OverDeskGrant(session, session)
        } catch (error: Throwable) {
            // Cleanup must finish even if the caller was cancelled.
            withContext(NonCancellable) {
                // runCatching keeps a cancel failure from hiding the original error.
                runCatching { opened?.cancel() }
                mutex.withLock {
                    // Removes only its own entry, so a newer create for the same lease id
                    // survives.
                    if (sessions[context.lease.leaseId] === pending) {
                        sessions.remove(context.lease.leaseId)
                    }
                }
            }
            throw error
        }
    }

    suspend fun update(context: HouseRuntimeContext) {
        mutex.withLock {
            val pending = checkNotNull(sessions[context.lease.leaseId])
            val current = pending.latest
            // Example: current revision 4 accepts 5 but rejects 4, and identity, role, slot and
            // grants must match.
            require(
                context.authorizationId == current.authorizationId &&
                    context.productSessionId == current.productSessionId &&
                    context.lease.leaseId == current.lease.leaseId &&
                    context.lease.runtimeRole == current.lease.runtimeRole &&
                    context.lease.roleSlotIndex == current.lease.roleSlotIndex &&
                    context.lease.revision > current.lease.revision &&
                    context.lease.status == "active" &&
                    context.lease.expiresAt.isAfter(now()) &&
                    context.grantedCapabilities == current.grantedCapabilities &&
                    context.grants == current.grants,
            )
            val session = pending.session
            if (session == null) {
                pending.lease.update(context.lease)
            } else {
                session.updateRuntimeLease(context.lease)
            }
            pending.latest = context
        }
    }

    suspend fun close(handle: RuntimeHandle) {
        val session = mutex.withLock {
            // Unknown lease ids return quietly, so a repeated close is a no-op.
            val pending = sessions[handle.leaseId] ?: return
            val context = pending.context
            require(
                context.authorizationId == handle.authorizationId &&
                    context.productSessionId == handle.productSessionId,
            )
            sessions.remove(handle.leaseId)
            pending.session
        }
        // This is null while create is still opening, and create's identity check then cancels
        // that session.
        session?.cancel()
    }

    private class Pending(val context: HouseRuntimeContext) {
        var session: HouseDeskSignalingSession? = null
        var latest: HouseRuntimeContext = context
        val lease: HouseRuntimeLeaseSnapshot = HouseRuntimeLeaseSnapshot(context.lease)
    }
}
