/*
 * Hands out runtime grants per product. Desk controller grants go to an inner desk provider, while
 * overview control and client grants each open a signaling session through one of two gateways.
 * Per-lease state lives in three maps keyed by leaseId and guarded by one mutex: the context, a
 * lease snapshot and the opened session. createPendingGrant stores the context and snapshot before
 * opening, so an updateRuntimeContext call can arrive while the open is running. It then stores
 * the session and forwards any newer lease, and close removes all three entries and closes the
 * session.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.OverviewClientGrant
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.ProductRuntimeGrant
import com.dalratec.overmobile.runtime.RuntimeHandle
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class HouseProductGrantProvider(
    private val controlSignaling: HouseOverviewClientSignalingGateway,
    private val signaling: HouseOverviewClientSignalingGateway,
    private val deviceName: String,
    deskSignaling: HouseDeskSignalingGateway,
    private val now: () -> Instant = HouseServerTime::now
) : HouseRuntimeGrantProvider {
    private val desk = HouseDeskGrantProvider(
        signaling = deskSignaling,
        now = now
    )
    /**
     * One lock covers all three maps, while gateway.open and session.close run outside it.
     */
    private val sessionMutex = Mutex()
    private val clientSessions = linkedMapOf<String, HouseOverviewClientSignalingSession>()
    private val clientContexts = linkedMapOf<String, HouseRuntimeContext>()
    private val clientLeaseSnapshots = linkedMapOf<String, HouseRuntimeLeaseSnapshot>()

    init {
        require(deviceName.isNotBlank())
    }

    override suspend fun create(
        product: ProductId,
        context: HouseRuntimeContext
    ): ProductRuntimeGrant = when (product) {
        ProductId.OVERVIEW_CONTROL -> createPendingGrant(context = context, control = true)
        ProductId.OVERVIEW_CLIENT -> createPendingGrant(context = context, control = false)
        ProductId.OVERDESK_CONTROLLER -> desk.create(context)
    }

    /**
     * desk.close runs for every handle; the overview entries are then removed in one locked step.
     */
    override suspend fun close(handle: RuntimeHandle) {
        desk.close(handle)
        val session = sessionMutex.withLock {
            clientContexts.remove(handle.leaseId)
            clientLeaseSnapshots.remove(handle.leaseId)
            // The block yields the removed session, so a handle with no stored session, or one
            // already closed, returns early without closing anything.
            clientSessions.remove(handle.leaseId)
        } ?: return
        session.close()
    }

    override suspend fun updateRuntimeContext(context: HouseRuntimeContext) {
        // Leases with the "peer" role go to the desk provider, and any role other than "client" or
        // "manager" is ignored.
        if (context.lease.runtimeRole == "peer") {
            desk.update(context)
            return
        }
        if (context.lease.runtimeRole !in setOf("client", "manager")) return
        sessionMutex.withLock {
            val previous = checkNotNull(clientContexts[context.lease.leaseId]) {
                "Overview Client runtime context is not active."
            }
            requireStableRuntimeIdentity(previous, context)
            // Revision must strictly rise and expiry must lie ahead of now(); for example,
            // revision 3 after 2 passes, while a repeated 2 throws IllegalArgumentException.
            require(context.lease.revision > previous.lease.revision)
            require(context.lease.expiresAt.isAfter(now()))
            // Until the session is stored, the new lease goes to the snapshot that was handed to
            // gateway.open; once it is stored, the lease goes to the session.
            clientSessions[context.lease.leaseId]?.updateRuntimeLease(context.lease)
                ?: checkNotNull(clientLeaseSnapshots[context.lease.leaseId]).update(context.lease)
            clientContexts[context.lease.leaseId] = context
        }
    }

    private suspend fun createPendingGrant(
        context: HouseRuntimeContext,
        control: Boolean
    ): ProductRuntimeGrant {
        // Control grants need the "manager" role, and client grants need the "client" role.
        require(context.lease.runtimeRole == if (control) "manager" else "client")
        val leaseSnapshot = HouseRuntimeLeaseSnapshot(context.lease)
        sessionMutex.withLock {
            // A leaseId can hold only one pending or open grant at a time.
            check(!clientContexts.containsKey(context.lease.leaseId))
            clientContexts[context.lease.leaseId] = context
            clientLeaseSnapshots[context.lease.leaseId] = leaseSnapshot
        }
        val session = try {
            val gateway = if (control) controlSignaling else signaling
            gateway.open(context, leaseSnapshot)
        } catch (cause: Throwable) {
            // Roll back the registration when open fails so the same leaseId can be created again,
            // taking the lock even when cancellation caused the failure.
            withContext(NonCancellable) {
                sessionMutex.withLock {
                    clientContexts.remove(context.lease.leaseId)
                    clientLeaseSnapshots.remove(context.lease.leaseId)
                }
            }
            throw cause
        }
        try {
            sessionMutex.withLock {
                check(!clientSessions.containsKey(context.lease.leaseId))
                clientSessions[context.lease.leaseId] = session
                // An update may land while open runs; for example, opened at revision 4 and
                // updated to 5 meanwhile, the stored context is newer, so the session gets lease 5
                // here.
                val latest = checkNotNull(clientContexts[context.lease.leaseId])
                if (latest.lease.revision > context.lease.revision) {
                    session.updateRuntimeLease(latest.lease)
                }
            }
        } catch (cause: Throwable) {
            withContext(NonCancellable) {
                // runCatching keeps a failing close from replacing the original cause that is
                // rethrown below.
                runCatching { session.close() }
                sessionMutex.withLock {
                    clientContexts.remove(context.lease.leaseId)
                    clientLeaseSnapshots.remove(context.lease.leaseId)
                    // Only this session, if it was registered before the failure.
                    clientSessions.remove(context.lease.leaseId, session)
                }
            }
            throw cause
        }
        // Both grants use the session as their invalidation source, and only the client grant
        // carries deviceName.
        return if (control) {
            OverviewControlGrant(
                routes = session.routes,
                invalidationSource = session
            )
        } else {
            OverviewClientGrant(
                deviceName = deviceName,
                routes = session.routes,
                invalidationSource = session
            )
        }
    }

    /**
     * Pins the identity fields an update may not change, so that revision and expiry are the lease
     * fields it can move.
     */
    private fun requireStableRuntimeIdentity(
        previous: HouseRuntimeContext,
        next: HouseRuntimeContext
    ) {
        require(next.authorizationId == previous.authorizationId)
        require(next.productSessionId == previous.productSessionId)
        require(next.lease.leaseId == previous.lease.leaseId)
        require(next.lease.runtimeRole == previous.lease.runtimeRole)
        require(next.lease.roleSlotIndex == previous.lease.roleSlotIndex)
        require(next.grantedCapabilities == previous.grantedCapabilities)
        require(next.grants == previous.grants)
    }
}
