/*
 * Wraps another grant provider so that each runtime lease gets its own shared network session, and
 * the connection sources in control, client and desk grants are routed through that session.
 * create builds and registers the session under the mutex, then asks the delegate for the grant
 * and rewrites its routes or broker. updateRuntimeContext passes a new context to the delegate
 * first and then to the lease's session. close shuts the delegate, then the session, and keeps the
 * lease entry unless the session closes cleanly.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.OverDeskConnectionBroker
import com.dalratec.overmobile.runtime.OverDeskGrant
import com.dalratec.overmobile.runtime.OverviewClientCatalog
import com.dalratec.overmobile.runtime.OverviewClientGrant
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.ProductRuntimeGrant
import com.dalratec.overmobile.runtime.RuntimeHandle
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Decorates product grants with connection sources owned by a shared network session. */
internal class HouseNetworkRuntimeGrantProvider(
    private val delegate: HouseRuntimeGrantProvider,
    private val gatewayFor: (ProductId) -> HouseSharedNetworkGateway,
    private val driverFactory: suspend () -> HouseSharedNetworkDriver,
) : HouseRuntimeGrantProvider {
    private val mutex = Mutex()
    /**
     * Sessions keyed by lease id; the mutex guards every read and write.
     */
    private val sessions = LinkedHashMap<String, HouseSharedNetworkSession>()

    override suspend fun create(product: ProductId, context: HouseRuntimeContext): ProductRuntimeGrant {
        val session = mutex.withLock {
            // A second create for the same lease fails with IllegalStateException before any
            // gateway, driver or scope is built.
            check(context.lease.leaseId !in sessions)
            val gateway = gatewayFor(product)
            val driver = driverFactory()
            // SupervisorJob keeps one failing child of the session scope from cancelling its
            // siblings.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val value = HouseSharedNetworkSession(gateway, driver, context, scope)
            sessions[context.lease.leaseId] = value
            value
        }
        val grant = delegate.create(product, context)
        return when (grant) {
            is OverviewControlGrant -> grant.copy(routes = routes(grant.routes, session))
            is OverviewClientGrant -> grant.copy(routes = routes(grant.routes, session))
            is OverDeskGrant -> grant.copy(broker = object : OverDeskConnectionBroker {
                override val deskId: String
                    get() = grant.broker.deskId
                // The delegate approves the request first; the copy keeps every approved field and
                // appends a session source keyed by the request id. Expiry is read through a
                // lambda, and a host is passed only for endpointMode "shared", otherwise null.
                override suspend fun request(deskId: String): OverDeskApprovedConnection {
                    val approved = grant.broker.request(deskId)
                    return OverDeskApprovedConnection(
                        approved.requestId,
                        approved.clientRequestId,
                        approved.targetDeskId,
                        approved.approvalMode,
                        approved.endpointMode,
                        approved.endpoint,
                        approved.lanCandidates,
                        approved.endpointExpiresAt,
                        approved.connectionAuth,
                        session.source(
                            approved.requestId,
                            { approved.endpointExpiresAt },
                            if (approved.endpointMode == "shared") approved.endpoint.host else null,
                        ),
                    )
                }
                // Cancelling is passed straight to the delegate broker; no session state changes
                // here.
                override suspend fun cancel() = grant.broker.cancel()
            })
            // Any other grant carries no connection source to wrap.
            else -> grant
        }
    }

    override suspend fun updateRuntimeContext(context: HouseRuntimeContext) {
        delegate.updateRuntimeContext(context)
        // The delegate is updated even when no session exists for the lease; a missing entry is
        // silently skipped.
        mutex.withLock { sessions[context.lease.leaseId]?.update(context) }
    }

    override suspend fun close(handle: RuntimeHandle) {
        // The delegate's failure is held rather than thrown, so the session still gets closed.
        val delegateFailure = runCatching { delegate.close(handle) }.exceptionOrNull()
        val session = mutex.withLock { sessions[handle.leaseId] }
        if (session != null) {
            // A failure of the delegate takes precedence over a failure while closing the session.
            try {
                session.close()
                // The entry is removed only after a successful close, so a lease whose session
                // close throws stays registered.
                mutex.withLock { sessions.remove(handle.leaseId) }
            } catch (error: Throwable) {
                throw delegateFailure ?: error
            }
        }
        // If the delegate failed but the session closed fine, the delegate's error is thrown here
        // after removal.
        delegateFailure?.let { throw it }
    }

    private fun routes(
        original: OverviewClientRouteSource,
        network: HouseSharedNetworkSession,
    ): OverviewClientRouteSource = object : OverviewClientRouteSource {
        // Maps each original route to its wrapper, so repeated deliveries of the same route object
        // reuse one wrapper and one network source.
        private val wrapped = IdentityHashMap<OverviewClientRoute, OverviewClientRoute>()
        // Reverse map from wrapper to original, used to report failures back to the original
        // source.
        private val originals = IdentityHashMap<OverviewClientRoute, OverviewClientRoute>()
        override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit): OverviewClientRouteSubscription =
            original.subscribe { routes ->
                val mapped = synchronized(wrapped) {
                    // Routes are matched by identity. With previous routes [A, B] and new routes
                    // [B, C], A's entries are dropped, B keeps its wrapper and C gets a new one.
                    val gone = wrapped.keys.toList().filter { gone -> routes.none { it === gone } }
                    gone.forEach { originals.remove(wrapped.remove(it)) }
                    routes.map { route ->
                        wrapped.getOrPut(route) {
                            // Source id built from both slots, epoch and generation; clientSlot 1,
                            // managerSlot 2, epoch 3 and generation 4 give "1:2:3:4".
                            val id = "${route.id.clientSlot}:${route.id.managerSlot}:${route.routeEpoch}:${route.generation}"
                            // The network source wraps the route's endpoint validity source.
                            OverviewClientRoute(
                                route.id,
                                route.routeEpoch,
                                route.generation,
                                route.mainEndpoint,
                                route.inputEndpoint,
                                route.lanCandidates,
                                route.clientSessionId,
                                route.connectionAuthSource,
                                route.endpointValiditySource,
                                route.connectionContext,
                                route.endpointMode,
                                network.source(
                                    id,
                                    route.endpointValiditySource,
                                    if (route.endpointMode == "shared") route.mainEndpoint.host else null,
                                ),
                            ).also { originals[it] = route }
                        }
                    }
                }
                // The listener runs outside the lock, with wrappers in the same order as the
                // delivered routes.
                listener(mapped)
            }
        // Catalog updates need no wrapping and pass through unchanged.
        override fun subscribeCatalog(listener: (OverviewClientCatalog) -> Unit) =
            original.subscribeCatalog(listener)
        override fun connectionFailed(route: OverviewClientRoute) {
            // Only wrappers this source still tracks are reported, as their original route; any
            // other route is ignored.
            synchronized(wrapped) { originals[route] }?.let(original::connectionFailed)
        }
    }
}
