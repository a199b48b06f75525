/*
 * Maintains a client's view of overview routes over a reconnecting signaling socket and hands the
 * usable ones to route and catalog listeners. A lazily started reader coroutine receives each
 * message and parses it under stateLock. Live signals are applied in routes-revision order, and
 * paged sync results are assembled into a snapshot that reconciles per-pair state. A delivery
 * failure clears per-connection state, and a replacement delivery is installed after a backoff
 * delay. PairState tracks each pair's route, pending Prepare and published route, while pending
 * commands carry deadlines that bound how long a receive may wait. Listener callbacks, socket
 * closes and the invalidation listener run outside the lock through dispatchRoutes and terminate.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.CatalogStatus
import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.OverviewClientCatalog
import com.dalratec.overmobile.runtime.OverviewClientEndpointPair
import com.dalratec.overmobile.runtime.OverviewClientPresence
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteId
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.RuntimeCredentialSource
import com.dalratec.overmobile.runtime.RuntimeEndpointValiditySource
import com.dalratec.overmobile.runtime.RuntimeInvalidationSubscription

import java.time.Duration
import java.time.Instant
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/**
 * The initial delivery is installed in init before the reader starts, and deliveryFactory supplies
 * every later delivery. prepareReceiptTimeoutMillis is the deadline shared by every pending
 * command and is measured with elapsedRealtimeMillis. The now clock is used only for endpoint and
 * lease expiry.
 */
internal class HouseOverviewClientChannel(
    initialDelivery: HousePhysicalDelivery,
    private val deliveryFactory: suspend () -> HousePhysicalDelivery,
    private val parser: HouseContractParser,
    readerScope: CoroutineScope,
    readerDispatcher: CoroutineDispatcher,
    private val commandIdFactory: () -> String,
    private val runtimeLease: HouseRuntimeLeaseSnapshot,
    private val reconnectDelaysMillis: List<Long>,
    private val prepareReceiptTimeoutMillis: Long,
    private val elapsedRealtimeMillis: () -> Long,
    private val now: () -> Instant,
) : HouseOverviewClientSignalingSession {
    /**
     * Fixed from the first delivery; installDeliveryLocked requires every replacement to carry the
     * same client session id and lease id.
     */
    override val attached: HouseChannelAttached = initialDelivery.attached

    /**
     * Flipped to true only once, by terminate's compareAndSet, and read both with and without the
     * lock.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Guards every mutable field below, the PairState objects and runtimeLease updates; listener
     * callbacks must not run while it is held.
     */
    private val stateLock = Any()
    /**
     * One entry per route id in insertion order, so published routes are listed in the order their
     * pairs were first seen.
     */
    private val pairs = LinkedHashMap<OverviewClientRouteId, PairState>()
    private val listeners = LinkedHashSet<RouteObserver<List<OverviewClientRoute>>>()
    private val catalogListeners = LinkedHashSet<RouteObserver<OverviewClientCatalog>>()
    /**
     * Numbers each installed delivery so that consumeDelivery can tell whether a message still
     * belongs to the active one.
     */
    private var nextDeliveryEpoch = 1L
    /**
     * Null between a delivery failure and its replacement and after terminate; send throws and
     * credential sources refuse while it is null.
     */
    private var activeDelivery: HouseDeliveryEpoch? = null
    /**
     * Channel ids must never repeat over the channel's lifetime; a reused id fails the require in
     * installDeliveryLocked.
     */
    private val usedChannelIds = LinkedHashSet<String>()
    /**
     * Holds registration command ids and generated command ids alike, so no id is reused.
     */
    private val usedCommandIds = LinkedHashSet<String>()
    /**
     * Commands sent and not yet answered, keyed by command id; their startedAt values set the
     * receive deadline.
     */
    private val commands = LinkedHashMap<String, PendingCommand>()
    // Wakes the receiver whenever the set of pending command deadlines changes.
    private val commandDeadlinesChanged =
        Channel<Unit>(capacity = Channel.CONFLATED)
    /**
     * Id of the single outstanding sync command, or null; requestSync does nothing while it is
     * set.
     */
    private var syncCommand: String? = null
    /**
     * Set when a staleness error arrives while a sync is in flight; the sync's completed snapshot
     * is then thrown away and a new sync starts.
     */
    private var syncAfterPairError = false
    /**
     * Highest routes revision announced or seen on a live signal; when it exceeds appliedRevision
     * a sync is requested.
     */
    private var observedRevision = 0L
    /**
     * Highest revision up to which live signals or a snapshot have been applied without gaps.
     */
    private var appliedRevision = 0L
    /**
     * Revision of the last applied snapshot; a Prepare at or below it is applied only when it
     * matches that snapshot's Prepare.
     */
    private var snapshotFloor = 0L
    /**
     * Stays false until the first complete snapshot, which keeps the catalog status LOADING before
     * that.
     */
    private var hasConfirmedCatalog = false
    /**
     * Revision shared by the pages of the snapshot being assembled; null when no assembly is in
     * progress.
     */
    private var snapshotRevision: Long? = null
    /**
     * Items collected from the pages so far; a duplicate id across pages fails a require.
     */
    private val snapshotItems =
        LinkedHashMap<OverviewClientRouteId, HouseRouteSnapshotItem>()
    /**
     * Cursors requested during the current assembly; a repeated cursor fails a require, which ends
     * the channel.
     */
    private val snapshotCursors = LinkedHashSet<String>()
    /**
     * Prepare entries of the last applied snapshot, used to vet live Prepares at or below
     * snapshotFloor.
     */
    private val snapshotPrepares =
        LinkedHashMap<OverviewClientRouteId, HouseOverviewClientSignal.Prepare>()
    /**
     * Live signals ahead of appliedRevision, keyed by revision, waiting until the gap before them
     * is filled.
     */
    private val live =
        sortedMapOf<Long, HouseOverviewClientSignal>()
    /**
     * True from the installation of a delivery until its first complete snapshot; during that time
     * live signals are not drained and the snapshot replaces pair state.
     */
    private var registrationSnapshot = true
    /**
     * The single invalidation listener; terminate(true) takes it and calls it.
     */
    private var invalidationListener: (() -> Unit)? = null
    override val routes =
        object : OverviewClientRouteSource {
            // Registers under the lock and then delivers the current catalog outside it; catalogs
            // enqueued after registration are held back until start has delivered the first one.
            override fun subscribeCatalog(
                listener: (OverviewClientCatalog) -> Unit,
            ): OverviewClientRouteSubscription {
                val observer = RouteObserver(listener)
                val catalog =
                    synchronized(stateLock) {
                        catalogListeners.add(observer)
                        currentCatalog()
                    }
                try {
                    // A failing first delivery must not leave the listener registered.
                    observer.start(catalog)
                } catch (e: Throwable) {
                    observer.close()
                    synchronized(stateLock) { catalogListeners.remove(observer) }
                    throw e
                }
                // Closing the observer first drops its queued catalogs before it is unregistered.
                return OverviewClientRouteSubscription {
                    observer.close()
                    synchronized(stateLock) { catalogListeners.remove(observer) }
                }
            }

            // Works like subscribeCatalog, but delivers the list of published routes.
            override fun subscribe(
                listener: (List<OverviewClientRoute>) -> Unit,
            ): OverviewClientRouteSubscription {
                val observer = RouteObserver(listener)
                val snapshot =
                    synchronized(stateLock) {
                        listeners.add(observer)
                        currentRoutes()
                    }
                try {
                    // A failing first delivery must not leave the listener registered.
                    observer.start(snapshot)
                } catch (e: Throwable) {
                    observer.close()
                    synchronized(stateLock) { listeners.remove(observer) }
                    throw e
                }
                return OverviewClientRouteSubscription {
                    observer.close()
                    synchronized(stateLock) { listeners.remove(observer) }
                }
            }

            // Withdraws a route a consumer failed to use, and acts only when the route is still
            // the one published for its pair and that pair holds an Assigned route.
            override fun connectionFailed(route: OverviewClientRoute) {
                val (failedSocket, terminalFailure) =
                    synchronized(stateLock) {
                        // Returning inside synchronized leaves the whole function, so neither the
                        // socket close nor the dispatch below runs.
                        if (closed.get()) return
                        val pair = pairs[route.id] ?: return
                        // Identity comparison, so a route object from an earlier publication of
                        // the same pair is ignored.
                        if (pair.published !== route) return
                        val assigned =
                            pair.route as? HouseOverviewClientRoute.Assigned
                                ?: return
                        pair.published = null
                        notifyRoutes()
                        try {
                            // With no active delivery nothing is reported; the registration
                            // snapshot of the next delivery reconciles the pair.
                            if (activeDelivery != null) reportFailed(assigned)
                            null to false
                        } catch (_: HouseDeliveryException) {
                            // The report could not be sent; close the socket so the
                            // reader reconnects.
                            val socket = activeDelivery?.delivery?.socket
                            socket to false
                        } catch (_: Throwable) {
                            // Any other failure ends the channel and notifies the invalidation
                            // listener.
                            null to true
                        }
                    }
                // The socket is closed and listeners are called only after the lock has been
                // released.
                failedSocket?.close()
                if (terminalFailure) terminate(true) else dispatchRoutes()
            }
        }

    // Started only after the initial delivery has been installed.
    private val readerJob = readerScope.launch(readerDispatcher, start = CoroutineStart.LAZY) {
        // The job ends when consumeMessages returns; close cancels it and waits for it.
        consumeMessages()
    }

    /**
     * For example, delays of 500, 1000 and 4000 pass when 4000 does not exceed
     * MAX_RECONNECT_DELAY_MILLIS, while 1000 followed by 500 fails because the list must not
     * decrease.
     */
    init {
        require(reconnectDelaysMillis.isNotEmpty())
        require(reconnectDelaysMillis.all { it > 0L })
        require(reconnectDelaysMillis.zipWithNext().all { (a, b) -> b >= a })
        require(reconnectDelaysMillis.last() <= MAX_RECONNECT_DELAY_MILLIS)
        require(prepareReceiptTimeoutMillis > 0)
        synchronized(stateLock) {
            activeDelivery = installDeliveryLocked(initialDelivery)
        }
        // Starting the job here, after activeDelivery has been set under the lock, means the
        // reader's first read sees the installed delivery.
        readerJob.start()
    }

    /**
     * Rejects a lease that has already expired and any update after close; the lease is swapped
     * under the lock so credential and validity checks never see a half-applied update.
     */
    override fun updateRuntimeLease(lease: HouseLease) {
        synchronized(stateLock) {
            check(!closed.get())
            require(lease.expiresAt.isAfter(now()))
            runtimeLease.update(lease)
        }
    }

    /**
     * Only one invalidation listener may be registered, and the check fails on a second one. On a
     * closed channel the listener is called at once, outside the lock, and never stored.
     */
    override fun subscribe(
        listener: () -> Unit,
    ): RuntimeInvalidationSubscription {
        val alreadyClosed =
            synchronized(stateLock) {
                check(invalidationListener == null)
                if (closed.get()) {
                    true
                } else {
                    invalidationListener = listener
                    false
                }
            }
        if (alreadyClosed) listener()
        return object : RuntimeInvalidationSubscription {
            // Returns false without running the action when the channel is closed or the current
            // lease has expired.
            override fun runIfValid(action: () -> Unit): Boolean {
                synchronized(stateLock) {
                    // The validity check and the action run under one lock.
                    if (closed.get() || !runtimeLease.current().expiresAt.isAfter(now())) {
                        return false
                    }
                    action()
                    // An action is allowed to request its close. Its commit point is
                    // therefore checked after it has had the chance to do so.
                    return !closed.get()
                }
            }

            // Clears the slot only while it still holds this listener, so a close after terminate
            // has taken it changes nothing.
            override fun close() {
                synchronized(stateLock) {
                    if (invalidationListener === listener) {
                        invalidationListener = null
                    }
                }
            }
        }
    }

    /**
     * Runs one delivery at a time until the channel closes. A HouseDeliveryException leads to a
     * reconnect, and any other failure, including a failed reconnect, ends the channel with
     * invalidation. Cancellation also ends an open channel before it is rethrown.
     */
    private suspend fun consumeMessages() {
        var reconnectAttempt = 0
        try {
            while (true) {
                if (closed.get()) return
                val delivery =
                    synchronized(stateLock) { activeDelivery ?: return }
                try {
                    synchronized(stateLock) {
                        // Each delivery starts with a fresh sync that forms its registration
                        // snapshot; installDeliveryLocked cleared syncCommand, so the request is
                        // always sent.
                        requestSync(null)
                    }
                    consumeDelivery(delivery)
                    // consumeDelivery returns normally only once the channel is closed.
                    return
                } catch (_: HouseDeliveryException) {
                    if (closed.get()) return
                    // Published routes stay listed, but their credential source refuses while
                    // activeDelivery is null. Clearing commands also removes every receive
                    // deadline.
                    synchronized(stateLock) {
                        activeDelivery = null
                        commands.clear()
                        notifyCatalog()
                    }
                    // The RECONNECTING catalog is delivered before the old socket is closed and
                    // the reconnect delay starts.
                    dispatchRoutes()
                    delivery.delivery.socket.close()
                    // reconnect throws HouseNetworkException once the lease runs out; the outer
                    // catch then ends the channel.
                    val (replacement, nextAttempt) = reconnect(reconnectAttempt)
                    synchronized(stateLock) {
                        // close may have run during the reconnect delay, in which case the new
                        // socket must not be kept.
                        if (closed.get()) {
                            replacement.socket.close()
                            return
                        }
                        // installDeliveryLocked rejects a delivery with another session, lease,
                        // slot, or a reused channel or registration command id; the socket is
                        // closed and the failure ends the channel.
                        try {
                            activeDelivery = installDeliveryLocked(replacement)
                        } catch (throwable: Throwable) {
                            replacement.socket.close()
                            throw throwable
                        }
                    }
                    // The attempt count is never reset after a working delivery, so later failures
                    // continue from the delay index reached so far.
                    reconnectAttempt = nextAttempt
                }
            }
        } catch (throwable: CancellationException) {
            if (!closed.get()) terminate(true)
            throw throwable
        } catch (_: Throwable) {
            terminate(true)
        }
    }

    /**
     * Handles each message under the lock and then delivers queued snapshots outside it. A failed
     * require raises IllegalArgumentException, which consumeMessages treats as fatal and answers
     * by ending the channel.
     */
    private suspend fun consumeDelivery(delivery: HouseDeliveryEpoch) {
        var message = if (closed.get()) return else receive(delivery)
        while (true) {
            synchronized(stateLock) {
                val current = activeDelivery
                // Messages of a replaced delivery or of a closed channel are ignored.
                if (current != null && current.number == delivery.number && !closed.get()) {
                    when (val parsed = parser.parsePostRegistrationMessage(
                        message,
                        delivery.delivery.attached.channelId,
                    )) {
                        is HousePostRegistrationMessage.Event -> receiveLive(parsed.signal)
                        is HousePostRegistrationMessage.RoutesRevision -> {
                            // For example, with appliedRevision 10 an announced revision 12
                            // requests a sync, which does nothing if one is already pending.
                            observedRevision = maxOf(observedRevision, parsed.routesRevision)
                            if (observedRevision > appliedRevision) requestSync(null)
                        }
                        is HousePostRegistrationMessage.RoutesSynchronized -> {
                            // A sync result must answer the outstanding sync command, and that
                            // command must still be pending as a sync.
                            require(parsed.commandId == syncCommand)
                            require(commands.remove(parsed.commandId)?.kind == "sync")
                            syncCommand = null
                            receiveSnapshot(parsed.result)
                        }
                        is HousePostRegistrationMessage.PrepareCommandAcknowledged -> {
                            // A Prepare Ack completes only the lifecycle it was
                            // sent for, not a newer same-pair lifecycle.
                            val command = commands.remove(parsed.commandId)
                            // An Ack for a command that is no longer pending, for example one
                            // removed by clearPrepare, is ignored.
                            if (command != null) {
                                require(command.kind == "prepare")
                                val prepare = checkNotNull(command.prepare)
                                val pair = pairs[pair(prepare)]
                                if (pair != null && samePrepare(pair.prepare, prepare)) {
                                    pair.acknowledged = true
                                    // Other pending Acks of the same Prepare, such as
                                    // re-acknowledgements of a repeated Prepare, are dropped as
                                    // well, so their deadlines no longer count.
                                    commands.entries.removeAll {
                                        val pending = it.value.prepare
                                        pending != null && samePrepare(pending, prepare)
                                    }
                                }
                            }
                        }
                        is HousePostRegistrationMessage.RouteFailureAcknowledged -> {
                            // A failure Ack must name the same client and manager slots as the
                            // route that was reported.
                            val command = commands.remove(parsed.commandId)
                            if (command != null) {
                                require(command.kind == "failed")
                                val route = checkNotNull(command.route)
                                require(
                                    route.clientSlot == parsed.clientSlot &&
                                        route.managerSlot == parsed.managerSlot
                                )
                            }
                        }
                        is HousePostRegistrationMessage.ChannelError -> {
                            // An error without a command id cannot be matched to anything, so it
                            // ends the channel.
                            val commandId = parsed.commandId ?: throw HouseNetworkException()
                            val command = commands[commandId]
                            // For example, a non-retryable route_prepare_stale error for a pending
                            // prepare command clears that Prepare, marks it aborted and asks for a
                            // new sync.
                            val expectedKind = when (parsed.code) {
                                "route_stale", "route_generation_conflict" ->
                                    "failed"
                                "route_prepare_stale" -> "prepare"
                                else -> null
                            }
                            // A retryable error for a pending command is retried on
                            // a new delivery.
                            if (parsed.retryable && command != null) {
                                throw HouseDeliveryException()
                            }
                            // Only known non-retryable staleness errors are handled
                            // here; anything else ends the channel.
                            if (expectedKind == null || parsed.retryable) {
                                throw HouseNetworkException()
                            }
                            // A known staleness error for a command that is no longer pending has
                            // nothing left to undo.
                            if (command == null) {
                                return@synchronized
                            }
                            if (command.kind != expectedKind) {
                                throw HouseNetworkException()
                            }
                            commands.remove(commandId)
                            command.prepare?.let { prepare ->
                                val pairId = pair(prepare)
                                pairs[pairId]?.let { pair ->
                                    // The stale Prepare is remembered as aborted so
                                    // it is not applied again.
                                    if (samePrepare(pair.prepare, prepare)) {
                                        clearPrepare(pair)
                                        pair.abortedPrepare = prepare
                                    }
                                }
                                if (samePrepare(snapshotPrepares[pairId], prepare)) {
                                    snapshotPrepares.remove(pairId)
                                }
                            }
                            // A sync already in flight may carry the stale data, so the flag makes
                            // receiveSnapshot discard its result and sync again.
                            if (syncCommand == null) {
                                requestSync(null)
                            } else {
                                syncAfterPairError = true
                            }
                        }
                        is HousePostRegistrationMessage.ChannelClosed ->
                            if (parsed.retryable) {
                                throw HouseDeliveryException()
                            } else {
                                throw HouseNetworkException()
                            }
                    }
                }
            }
            // Runs after every message, including ignored ones, so snapshots enqueued by
            // connectionFailed on other threads are delivered too.
            dispatchRoutes()
            if (closed.get()) return
            message = receive(delivery)
        }
    }

    /**
     * Returns the next socket message, but fails with HouseDeliveryException when any pending
     * command passes its deadline or the socket read fails. Cancellation is passed through
     * unchanged.
     */
    private suspend fun receive(delivery: HouseDeliveryEpoch): String = try {
        coroutineScope {
            val incoming =
                async(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        Result.success(delivery.delivery.socket.receive())
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        Result.failure(HouseDeliveryException())
                    }
                }

            // Waits for the next message, or returns null when the pending
            // command deadlines change.
            suspend fun receiveOrDeadlineChange(): String? =
                select<String?> {
                    incoming.onAwait { it.getOrThrow() }
                    commandDeadlinesChanged.onReceive { null }
                }

            try {
                var message: String? = null
                // Only the no-command branch can produce null, which means the deadlines changed
                // and the remaining time must be computed again.
                while (message == null) {
                    // Re-read the earliest pending command deadline on every
                    // iteration.
                    val remaining = synchronized(stateLock) {
                        // Every command shares the same timeout, so the oldest command sets the
                        // deadline. For example, with a timeout of 5000, a command started at 1000
                        // and a clock of 3000, 3000 ms remain.
                        commands.values.minOfOrNull { command ->
                            prepareReceiptTimeoutMillis -
                                (elapsedRealtimeMillis() - command.startedAt)
                        }
                    }
                    message =
                        if (remaining == null) {
                            // The conflated channel may still hold a signal from an earlier
                            // newCommand, which causes a harmless extra pass through the loop.
                            receiveOrDeadlineChange()
                        } else {
                            if (remaining <= 0L) throw HouseDeliveryException()
                            withTimeout(remaining) {
                                incoming.await().getOrThrow()
                            }
                        }
                }
                message
            } finally {
                // Cancels a read that is still pending when the deadline has expired; the delivery
                // is being abandoned at that point.
                incoming.cancel()
            }
        }
    } catch (_: TimeoutCancellationException) {
        // An unanswered command is a delivery failure.
        throw HouseDeliveryException()
    } catch (throwable: CancellationException) {
        // TimeoutCancellationException is a CancellationException, so it is caught before this
        // clause; only real cancellation gets through here.
        throw throwable
    } catch (_: Throwable) {
        throw HouseDeliveryException()
    }

    /**
     * Vets a live signal, then either applies it now, buffers it by revision, or drops it. It runs
     * under the lock from consumeDelivery.
     */
    private fun receiveLive(signal: HouseOverviewClientSignal) {
        // The signal must belong to this client's own slot: the manager slot for the manager role
        // and the client slot otherwise.
        require(ownSlot(pair(signal)) == checkNotNull(activeDelivery).delivery.clientSlot)
        if (signal is HouseOverviewClientSignal.Prepare) {
            // A Prepare with a known identity must repeat the same endpoint and
            // peer session.
            pairs[pair(signal)]?.let { requireStablePrepareSnapshot(it, signal) }
            val snapshotPrepare = snapshotPrepares[pair(signal)]
            require(
                !samePrepareIdentity(snapshotPrepare, signal) ||
                    (snapshotPrepare?.endpoint == signal.endpoint &&
                        snapshotPrepare?.peerSessionId == signal.peerSessionId)
            )
        }
        observedRevision = maxOf(observedRevision, signal.routesRevision)
        // For example, with snapshotFloor 20, a Prepare at revision 18 equal to the snapshot's
        // Prepare is applied again and re-acknowledged, while any other Prepare at 18 is dropped.
        if (
            signal is HouseOverviewClientSignal.Prepare &&
            signal.routesRevision <= snapshotFloor
        ) {
            // A Prepare at or below the snapshot revision is applied only when it
            // matches the snapshot's Prepare exactly.
            if (samePrepare(snapshotPrepares[pair(signal)], signal)) {
                applySignal(signal)
            }
            return
        } else if (signal.routesRevision > appliedRevision) {
            // Two signals at the same revision must agree, otherwise the channel ends.
            live.putIfAbsent(signal.routesRevision, signal)?.let {
                require(sameSignal(it, signal))
            }
            // A 65th buffered entry means the gap is too large, so the buffer is dropped and a
            // full sync fills it instead.
            if (live.size > 64) {
                live.clear()
                requestSync(null)
                return
            }
            drainLive()
            return
        }
        // Already covered revisions: only Prepare and Assigned signals are applied,
        // and only outside snapshot assembly.
        if (!registrationSnapshot && snapshotRevision == null &&
            (signal is HouseOverviewClientSignal.Prepare ||
                signal is HouseOverviewClientSignal.Assigned)
        ) {
            applySignal(signal)
        }
    }

    private fun drainLive() {
        // Nothing is drained during snapshot assembly or while a sync is pending; receiveSnapshot
        // calls this again once the snapshot is done.
        if (registrationSnapshot || snapshotRevision != null || syncCommand != null) {
            return
        }
        while (true) {
            // For example, with appliedRevision 10 and buffered revisions 11, 12 and 14, revisions
            // 11 and 12 are applied and 14 waits; since 14 has been observed, a sync is requested.
            val signal = live.remove(appliedRevision + 1L) ?: break
            applySignal(signal)
            appliedRevision = signal.routesRevision
        }
        // Drops entries that a snapshot has already covered.
        live.keys.removeAll { it <= appliedRevision }
        if (observedRevision > appliedRevision) {
            requestSync(null)
        }
    }

    /**
     * A null cursor starts a new snapshot and a cursor continues the current one. The command is
     * registered before sending, and a failed send raises HouseDeliveryException.
     */
    private fun requestSync(cursor: String?) {
        if (syncCommand != null) return
        val command =
            newCommand(
                PendingCommand(
                    kind = "sync",
                    startedAt = elapsedRealtimeMillis(),
                ),
            )
        syncCommand = command
        send(
            command,
            JSONObject()
                .put("type", "overview.routes.sync")
                .put("cursor", cursor ?: JSONObject.NULL),
        )
    }

    /**
     * Assembles paged sync results. A Reset discards the partial snapshot and starts over. Every
     * page must share the first page's revision, and a complete snapshot is applied only if it is
     * not older than appliedRevision or if it is the registration snapshot.
     */
    private fun receiveSnapshot(result: HouseRoutesSyncResult) {
        if (result is HouseRoutesSyncResult.Reset) {
            snapshotRevision = null
            snapshotItems.clear()
            snapshotCursors.clear()
            syncAfterPairError = false
            requestSync(null)
            return
        }
        val page = result as HouseRoutesSyncResult.Page
        if (snapshotRevision == null) {
            snapshotRevision = page.snapshotRevision
        }
        require(snapshotRevision == page.snapshotRevision)
        for (item in page.items) {
            // Because each item's own slot is fixed, items differ only in the other slot, and
            // their count is bounded by that slot's maximum just below.
            val id = OverviewClientRouteId(item.clientSlot, item.managerSlot)
            // Every item must belong to this client's own slot.
            require(ownSlot(id) == checkNotNull(activeDelivery).delivery.clientSlot)
            require(
                snapshotItems.put(
                    id,
                    item,
                ) == null
            )
        }
        val maximum = if (parser.overviewRole == "manager") OverviewClientRouteId.MAX_CLIENT_SLOT else OverviewClientRouteId.MAX_MANAGER_SLOT
        require(snapshotItems.size <= maximum)
        if (!page.complete) {
            val cursor = checkNotNull(page.nextCursor)
            // A cursor seen before would mean the pages repeat, so the require ends the channel.
            require(snapshotCursors.add(cursor))
            requestSync(cursor)
            return
        }

        if (syncAfterPairError) {
            syncAfterPairError = false
            // A pair error arrived during this sync; discard it and start over.
            snapshotRevision = null
            snapshotItems.clear()
            snapshotCursors.clear()
            requestSync(null)
            return
        }
        // For example, with appliedRevision 30 reached through live signals, a complete snapshot
        // at 25 is not applied, but assembly still finishes and live draining resumes.
        if (page.snapshotRevision >= appliedRevision || registrationSnapshot) {
            applySnapshot(page.snapshotRevision)
            appliedRevision = page.snapshotRevision
            snapshotFloor = page.snapshotRevision
            observedRevision = maxOf(observedRevision, page.snapshotRevision)
            // Snapshot prepare data becomes the authority only after the
            // whole snapshot has been applied.
            snapshotPrepares.clear()
            snapshotItems.forEach { (id, item) ->
                item.prepare?.let { snapshotPrepares[id] = it }
            }
        }
        // Catalog status can now become CURRENT, and drainLive applies buffered signals above the
        // new appliedRevision.
        hasConfirmedCatalog = true
        registrationSnapshot = false
        snapshotRevision = null
        snapshotItems.clear()
        snapshotCursors.clear()
        notifyRoutes()
        drainLive()
    }

    /**
     * Reconciles pairs with the assembled snapshot. Item versions come from the item's Prepare, or
     * from its route when it has none. Outside the registration snapshot, items older than the
     * pair's revision or version are skipped. Pairs missing from the snapshot are then removed,
     * subject to the revision rule below.
     */
    private fun applySnapshot(revision: Long) {
        snapshotItems.forEach { (id, snapshot) ->
            val state = pairs.getOrPut(id) { PairState() }
            // checkNotNull means every item must carry either a Prepare or a route.
            val raw = snapshot.prepare?.let(::version)
                ?: version(
                    checkNotNull(snapshot.route),
                )
            // Outside the registration snapshot, pair state never moves backward.
            if (
                !registrationSnapshot &&
                (revision < state.revision ||
                    compareVersion(raw, state.version) < 0)
            ) {
                return@forEach
            }
            val previousPublished = state.published
            if (registrationSnapshot) {
                // The registration snapshot is the opening baseline.
                state.abortedPrepare = null
            }
            when (snapshot.state) {
                "preparing" -> {
                    if (registrationSnapshot) {
                        state.published = null
                        state.route = null
                    }
                    // A null Prepare here clears any pending one.
                    restorePrepare(state, snapshot.prepare)
                }
                "waiting" -> {
                    if (!registrationSnapshot) {
                        // publishChanges is false because receiveSnapshot notifies once after the
                        // whole snapshot. The early return skips the version assignment below,
                        // since applyRoute sets the version itself.
                        applyRoute(state, checkNotNull(snapshot.route), false)
                        state.revision = revision
                        return@forEach
                    }
                    clearPairCommands(id)
                    state.published = null
                    state.route = snapshot.route
                    clearPrepare(state)
                }
                "assigned" -> {
                    val route =
                        snapshot.route as HouseOverviewClientRoute.Assigned
                    val current =
                        state.route as? HouseOverviewClientRoute.Assigned
                    // The endpoint stays published only when the route keeps the same authority,
                    // does not go back in version, and neither the old nor the new endpoint has
                    // expired.
                    val preserveEndpoint =
                        previousPublished != null &&
                        current != null &&
                                current.sameAuthority(route) &&
                                compareVersion(version(current), version(route)) <= 0 &&
                                current.endpointExpiresAt.isAfter(now()) &&
                                route.endpointExpiresAt.isAfter(now())
                    if (preserveEndpoint) {
                        // Keep the already published endpoint, but take the newest
                        // route data.
                        state.route = route
                    } else {
                        state.route = route
                        state.published = null
                        clearPairCommands(id)
                    }
                    // A pending Prepare in the snapshot is restored so its Ack can
                    // still complete.
                    restorePrepare(state, snapshot.prepare)
                    // An assigned route that is neither still published nor waiting on a Prepare
                    // cannot be published from the snapshot, so it is reported to the server as
                    // failed.
                    if (state.published == null && snapshot.prepare == null) {
                        reportFailed(route)
                    }
                }
            }
            state.version = raw
            state.revision = revision
        }
        // The complete snapshot owns the set of pairs. Pairs newer than the
        // snapshot are kept unless this is the registration snapshot.
        val removable =
            pairs
                .filterKeys { it !in snapshotItems }
                .filterValues { registrationSnapshot || it.revision <= revision }
                .keys
        // For example, a pair updated live at revision 40 is kept when a snapshot at 35 omits it.
        // Setting published to null on the removed state makes its route's credential and validity
        // checks fail, because they compare against this same state object.
        removable.forEach {
            clearPairCommands(it)
            pairs.remove(it)?.published = null
        }
    }

    /**
     * Applies one live signal to its pair and finally raises the pair's revision. The early
     * returns in the Prepare, Renewed and Abort branches skip that revision update.
     */
    private fun applySignal(signal: HouseOverviewClientSignal) {
        val id = pair(signal)
        val pair = pairs.getOrPut(id) { PairState() }
        when (signal) {
            is HouseOverviewClientSignal.Waiting -> applyRoute(pair, signal.route)
            is HouseOverviewClientSignal.Assigned -> applyRoute(pair, signal.route)
            is HouseOverviewClientSignal.Changed -> applyRoute(pair, signal.route)
            is HouseOverviewClientSignal.Prepare -> {
                requireStablePrepareSnapshot(pair, signal)
                // Expired or already aborted Prepares are ignored.
                if (!signal.endpointExpiresAt.isAfter(now()) ||
                    samePrepare(pair.abortedPrepare, signal)
                ) {
                    return
                }
                // A repeat of the last Prepare skips these checks and is only acknowledged again
                // below.
                if (!samePrepare(pair.lastPrepare, signal)) {
                    // For example, with pair revision 15, a new Prepare at revision 15 is ignored,
                    // as is one whose generation and epoch fall below the pair's version.
                    if ((pair.revision > 0L &&
                            signal.routesRevision <= pair.revision) ||
                        compareVersion(version(signal), pair.version) < 0
                    ) {
                        return
                    }
                    // A Prepare with the current version must match the endpoint of
                    // the current Assigned route.
                    if (
                        version(signal) == pair.version &&
                        pair.route != null &&
                        (pair.route as? HouseOverviewClientRoute.Assigned)?.endpoint !=
                            signal.endpoint
                    ) {
                        return
                    }
                    // A new Prepare replaces the old one and starts unacknowledged; publication
                    // waits for its Ack.
                    clearPrepare(pair)
                    pair.prepare = signal
                    pair.lastPrepare = signal
                    pair.acknowledged = false
                    pair.version = version(signal)
                    notifyRoutes()
                }
                // Every accepted Prepare, repeated or new, is acknowledged with a new command id
                // and therefore a new deadline.
                val command =
                    newCommand(
                        PendingCommand(
                            kind = "prepare",
                            startedAt = elapsedRealtimeMillis(),
                            prepare = signal,
                        ),
                    )
                val active = checkNotNull(activeDelivery)
                // The Ack text is built by housePrepareAcknowledgement and sent directly rather
                // than through send's envelope.
                val acknowledgementText =
                    housePrepareAcknowledgement(
                        active.delivery.attached.channelId,
                        command,
                        signal.matchId,
                        signal.clientSlot,
                        signal.managerSlot,
                        signal.routeEpoch,
                        signal.generation,
                    )
                if (!active.delivery.socket.send(acknowledgementText)) {
                    throw HouseDeliveryException()
                }
            }
            is HouseOverviewClientSignal.Renewed -> {
                val current = pair.route as? HouseOverviewClientRoute.Assigned
                // A renewal applies only to the exact assigned version.
                if (
                    current == null ||
                    version(current) !=
                        (signal.generation to signal.routeEpoch)
                ) {
                    return
                }
                if (
                    !current.endpointExpiresAt.isAfter(now()) ||
                    !signal.endpointExpiresAt.isAfter(now())
                ) {
                    // Unpublishes when either expiry has passed. The failure is reported only if
                    // the renewal itself is still valid.
                    pair.published = null
                    clearPairCommands(pair(current))
                    notifyRoutes()
                    if (signal.endpointExpiresAt.isAfter(now())) {
                        reportFailed(current)
                    }
                }
                // The expiry is updated even when the route was unpublished. A still-published
                // route keeps its object, and its validity source reads this new expiry.
                pair.route =
                    current.copy(
                        endpointExpiresAt = signal.endpointExpiresAt,
                    )
            }
            is HouseOverviewClientSignal.Abort -> {
                val prepare = pair.prepare ?: return
                // An Abort must match the pending Prepare's match id and version; otherwise
                // nothing changes.
                if (
                    prepare.matchId != signal.matchId ||
                    version(prepare) !=
                        (signal.generation to signal.routeEpoch)
                ) {
                    return
                }
                commands.entries.removeAll {
                    val pending = it.value.prepare
                    pending != null && samePrepare(pending, prepare)
                }
                clearPrepare(pair)
                // Remembering the Prepare makes a later repeat of it be ignored in the Prepare
                // branch.
                pair.abortedPrepare = prepare
            }
        }
        pair.revision = maxOf(pair.revision, signal.routesRevision)
    }

    /**
     * Applies a Waiting or Assigned route to a pair. Older versions are ignored. A route is
     * published only when an acknowledged Prepare hands over to it, or when it repeats the route
     * already published. With publishChanges false, the caller is responsible for notifying.
     */
    private fun applyRoute(
        pair: PairState,
        route: HouseOverviewClientRoute,
        publishChanges: Boolean = true,
    ) {
        if (compareVersion(version(route), pair.version) < 0) return
        if (route is HouseOverviewClientRoute.Waiting) {
            // A Waiting route at the same version does not demote an Assigned route.
            if (
                version(route) != pair.version ||
                pair.route !is HouseOverviewClientRoute.Assigned
            ) {
                clearPairCommands(pair(route))
                pair.published = null
                pair.route = route
                pair.version = version(route)
                clearPrepare(pair)
                if (publishChanges) notifyRoutes()
            }
        } else {
            val assigned = route as HouseOverviewClientRoute.Assigned
            // Never publish a route whose endpoint has already expired.
            if (!assigned.endpointExpiresAt.isAfter(now())) {
                clearPairCommands(pair(route))
                pair.published = null
                pair.route = route
                pair.version = version(route)
                clearPrepare(pair)
                if (publishChanges) notifyRoutes()
                return
            }
            val currentAssigned =
                pair.route as? HouseOverviewClientRoute.Assigned
            // The same assigned route may arrive more than once.
            if (
                currentAssigned != null &&
                currentAssigned.sameAuthority(assigned) &&
                version(currentAssigned) == version(route) &&
                pair.published != null
            ) {
                // Takes the newest data for the same route while keeping the published object
                // unchanged.
                pair.route = assigned
                if (!currentAssigned.endpointExpiresAt.isAfter(now())) {
                    // The published route had already expired; it is reported as
                    // failed.
                    pair.published = null
                    clearPairCommands(pair(assigned))
                    reportFailed(assigned)
                    if (publishChanges) notifyRoutes()
                }
                return
            }
            val prepared =
                pair.prepare
            // For example, an acknowledged Prepare at generation 3 and epoch 7 hands over to an
            // Assigned route at generation 3 and epoch 8 with the same endpoint. Epoch 9, or a
            // different endpoint, does not, and for the manager role the peer session must also
            // match.
            val transferred =
                prepared != null &&
                    pair.acknowledged &&
                    prepared.generation == assigned.generation &&
                    prepared.routeEpoch + 1L == assigned.routeEpoch &&
                    prepared.endpoint == assigned.endpoint &&
                    (parser.overviewRole != "manager" ||
                        prepared.peerSessionId == assigned.connectionContext?.clientSessionId)
            // The route is not stored either, so the pair's route and version stay as they were.
            if (!transferred) {
                // An Assigned route is published only as the successor of an
                // acknowledged Prepare.
                return
            }
            // Keeping lastPrepare means a repeat of the handed-over Prepare counts as already seen
            // and is only re-acknowledged.
            clearPrepare(pair, preserveLast = true)
            val alreadyPublished = currentAssigned?.sameAuthority(assigned) == true &&
                pair.published != null
            pair.route = route
            pair.version = version(route)
            if (!alreadyPublished) {
                clearPairCommands(pair(route))
                pair.published = publishRoute(pair, assigned)
                if (publishChanges) notifyRoutes()
            }
        }
    }

    /**
     * Builds the route handed to listeners. Its credential and validity sources check the live
     * pair state each time they are called, so withdrawing the pair's publication disables them
     * without touching the route object.
     */
    private fun publishRoute(
        pair: PairState,
        route: HouseOverviewClientRoute.Assigned,
    ): OverviewClientRoute {
        if (parser.overviewRole == "manager") {
            val context = checkNotNull(route.connectionContext)
            // A route for another manager session, lease or slot is rejected.
            require(
                context.managerSessionId == attached.clientSessionId &&
                    context.managerLeaseId == attached.leaseId &&
                    context.managerSlot == runtimeLease.current().roleSlotIndex
            )
        }
        // Assigned after construction so the sources can compare pair.published with this exact
        // object by identity.
        var published: OverviewClientRoute? = null
        val publishedRoute =
            OverviewClientRoute(
                id = pair(route),
                routeEpoch = route.routeEpoch,
                generation = route.generation,
                mainEndpoint = GatewayEndpoint(route.endpoint.host, route.endpoint.main.port),
                inputEndpoint = GatewayEndpoint(route.endpoint.host, route.endpoint.input.port),
                lanCandidates = route.endpoint.lanCandidates.map { OverviewClientEndpointPair(
                    GatewayEndpoint(it.host, it.main.port),
                    GatewayEndpoint(it.host, it.input.port),
                ) },
                clientSessionId = route.connectionContext?.clientSessionId ?: attached.clientSessionId,
                connectionAuthSource =
                    RuntimeCredentialSource {
                        synchronized(stateLock) {
                            val current =
                                pair.route as? HouseOverviewClientRoute.Assigned
                            val currentLease = runtimeLease.current()
                            // The check's message lambda throws, so a failed condition surfaces as
                            // RuntimeAuthorizationException.
                            check(
                                !closed.get() &&
                                    activeDelivery != null &&
                                    !registrationSnapshot &&
                                    pair.published === published &&
                                    current != null &&
                                    current.endpointExpiresAt.isAfter(now()) &&
                                    currentLease.status == "active" &&
                                        currentLease.expiresAt.isAfter(now()),
                            ) { throw RuntimeAuthorizationException("Overview Client route is no longer active.") }
                            // The credential comes from the pair's current route, so a later
                            // same-authority refresh is picked up.
                            RuntimeCredential(current.connectionAuth.reveal())
                        }
                    },
                endpointValiditySource =
                    RuntimeEndpointValiditySource {
                        // Unlike the credential source, this source does not require an active
                        // delivery, so a route stays valid while reconnecting until its endpoint
                        // or lease expires.
                        synchronized(stateLock) {
                            val currentLease = runtimeLease.current()
                            when {
                                currentLease.status != "active" -> Instant.EPOCH
                                // Only reached if the source is called before the route has been
                                // returned; the route's own expiry is used, capped by the lease.
                                published == null ->
                                    minOf(
                                        route.endpointExpiresAt,
                                        currentLease.expiresAt,
                                    )

                                closed.get() || pair.published !== published ->
                                    Instant.EPOCH

                                else ->
                                    minOf(
                                        (pair.route as? HouseOverviewClientRoute.Assigned)
                                            ?.endpointExpiresAt
                                            ?: Instant.EPOCH,
                                        currentLease.expiresAt,
                                    )
                            }
                        }
                    },
                connectionContext = route.connectionContext,
                endpointMode = route.endpoint.mode,
            )
        published = publishedRoute
        return publishedRoute
    }

    /**
     * Registers a failed command before sending, so its Ack is awaited under the command deadline;
     * this throws HouseDeliveryException when there is no delivery or the send fails.
     */
    private fun reportFailed(route: HouseOverviewClientRoute.Assigned) {
        val command =
            newCommand(
                PendingCommand(
                    kind = "failed",
                    startedAt = elapsedRealtimeMillis(),
                    route = route,
                ),
            )
        send(
            command,
            JSONObject()
                .put("type", "overview.route.failed")
                .put("clientSlot", route.clientSlot)
                .put("managerSlot", route.managerSlot)
                .put("routeEpoch", route.routeEpoch)
                .put("generation", route.generation),
        )
    }

    /**
     * Installs the snapshot's Prepare as pending and unacknowledged, dropping commands of the
     * Prepare it replaces.
     */
    private fun restorePrepare(
        pair: PairState,
        prepare: HouseOverviewClientSignal.Prepare?,
    ) {
        clearPrepare(pair)
        pair.prepare = prepare
        pair.lastPrepare = prepare
    }

    private fun clearPrepare(
        pair: PairState,
        preserveLast: Boolean = false,
    ) {
        // Only commands of the Prepare being cleared are removed; sync and failed commands remain.
        val previous = pair.prepare
        // Drop pending commands of the cleared Prepare only.
        commands.entries.removeAll {
            it.value.prepare?.let { prepare -> previous?.let { old -> samePrepare(prepare, old) } == true } == true
        }
        pair.prepare = null
        if (!preserveLast) pair.lastPrepare = null
        pair.acknowledged = false
    }

    /**
     * Removes every prepare and failed command of the pair; sync commands carry neither field and
     * stay.
     */
    private fun clearPairCommands(id: OverviewClientRouteId) {
        commands.entries.removeAll {
            it.value.prepare?.let(::pair) == id ||
                it.value.route?.let(::pair) == id
        }
    }

    /**
     * Ids must match COMMAND_ID and be new; a failed require is fatal on the reader path. The
     * conflated signal lets a waiting receive pick up the new deadline.
     */
    private fun newCommand(command: PendingCommand): String {
        val id = commandIdFactory()
        require(COMMAND_ID.matches(id) && usedCommandIds.add(id))
        commands[id] = command
        commandDeadlinesChanged.trySend(Unit)
        return id
    }

    private fun send(
        commandId: String,
        message: JSONObject,
    ) {
        // A failed send leaves the command registered, where its deadline or the next delivery's
        // reset removes it.
        val delivery = activeDelivery ?: throw HouseDeliveryException()
        val env =
            JSONObject()
                .put("type", "channel.message")
                .put("channelId", delivery.delivery.attached.channelId)
                .put("commandId", commandId)
                .put("message", message)
        if (!delivery.delivery.socket.send(env.toString())) throw HouseDeliveryException()
    }

    private fun currentRoutes(): List<OverviewClientRoute> =
        pairs.values.mapNotNull { it.published }

    /**
     * Closed channels and non-manager roles always report LOADING with no entries. Otherwise the
     * status is LOADING until the first snapshot, RECONNECTING without a delivery or during a
     * registration snapshot, and CURRENT in all other cases. Pairs without any peer session are
     * left out.
     */
    private fun currentCatalog(): OverviewClientCatalog {
        if (closed.get() || parser.overviewRole != "manager") {
            return OverviewClientCatalog(status = CatalogStatus.LOADING, pcs = emptyList())
        }
        val status = when {
            !hasConfirmedCatalog -> CatalogStatus.LOADING
            activeDelivery == null || registrationSnapshot -> CatalogStatus.RECONNECTING
            else -> CatalogStatus.CURRENT
        }
        return OverviewClientCatalog(
            status = status,
            pcs = pairs.mapNotNull { (id, pair) ->
                // The peer session of a pending Prepare takes precedence over the
                // one of the current route.
                pair.prepare?.peerSessionId?.let { peerSessionId ->
                    OverviewClientPresence(id, peerSessionId)
                } ?: when (val route = pair.route) {
                    is HouseOverviewClientRoute.Waiting -> route.peerSessionId
                    is HouseOverviewClientRoute.Assigned ->
                        route.connectionContext?.clientSessionId
                    null -> pair.prepare?.peerSessionId
                }?.let { peerSessionId -> OverviewClientPresence(id, peerSessionId) }
            },
        )
    }

    /**
     * Only enqueues, with the lock held; a later dispatchRoutes outside the lock delivers the
     * snapshots.
     */
    private fun notifyRoutes() {
        val routeSnapshot = currentRoutes()
        listeners.forEach { it.enqueue(routeSnapshot) }
        notifyCatalog()
    }

    private fun notifyCatalog() {
        val catalog = currentCatalog()
        catalogListeners.forEach { it.enqueue(catalog) }
    }

    /**
     * Delivers queued snapshots to the listeners outside the state lock. A listener
     * that throws is closed and removed.
     */
    private fun dispatchRoutes() {
        // Listeners are copied so callbacks can subscribe or unsubscribe without the lock held.
        // Only Exception is caught, so an Error from a listener propagates.
        val routeSnapshot = synchronized(stateLock) { listeners.toList() }
        routeSnapshot.forEach { observer ->
            try {
                observer.drain()
            } catch (_: Exception) {
                observer.close()
                synchronized(stateLock) { listeners.remove(observer) }
            }
        }
        val catalogSnapshot =
            synchronized(stateLock) { catalogListeners.toList() }
        catalogSnapshot.forEach { observer ->
            try {
                observer.drain()
            } catch (_: Exception) {
                observer.close()
                synchronized(stateLock) {
                    catalogListeners.remove(observer)
                }
            }
        }
    }

    /**
     * Runs at most once. It withdraws every published route, drops pending commands and enqueues a
     * final empty route list with a LOADING catalog. The invalidation listener runs last, outside
     * the lock, and only when notifyInvalidation is set.
     */
    private fun terminate(notifyInvalidation: Boolean) {
        if (!closed.compareAndSet(false, true)) return
        val invalidationListener: (() -> Unit)?
        val socket =
            synchronized(stateLock) {
                val current = activeDelivery?.delivery?.socket
                activeDelivery = null
                pairs.values.forEach { it.published = null }
                commands.clear()
                notifyRoutes()
                invalidationListener = this.invalidationListener
                this.invalidationListener = null
                current
            }
        // The socket is closed and the listeners are called outside the state lock.
        socket?.close()
        dispatchRoutes()
        if (notifyInvalidation) {
            invalidationListener?.invoke()
        }
    }

    override suspend fun close() {
        // Closing first means the reader's cancellation handler sees closed and does not terminate
        // again.
        terminate(false)
        // Cancel the reader and wait for its cleanup.
        readerJob.cancelAndJoin()
    }

    /**
     * Must be called with stateLock held. Pairs and their published routes survive, but
     * acknowledged is cleared, so a Prepare must be acknowledged again on the new delivery before
     * it can hand over to an Assigned route.
     */
    private fun installDeliveryLocked(
        delivery: HousePhysicalDelivery,
    ): HouseDeliveryEpoch {
        require(delivery.attached.clientSessionId == attached.clientSessionId)
        require(delivery.attached.leaseId == attached.leaseId)
        // The delivery's slot must match the lease's role slot, which is the slot receiveLive and
        // receiveSnapshot check items against.
        require(delivery.clientSlot == runtimeLease.current().roleSlotIndex)
        require(usedChannelIds.add(delivery.attached.channelId))
        require(usedCommandIds.add(delivery.registrationCommandId))
        // Reset the per-connection assembly state.
        commands.clear()
        syncCommand = null
        syncAfterPairError = false
        snapshotRevision = null
        snapshotItems.clear()
        snapshotCursors.clear()
        snapshotPrepares.clear()
        live.clear()
        appliedRevision = 0L
        observedRevision = 0L
        snapshotFloor = 0L
        registrationSnapshot = true
        pairs.values.forEach { it.acknowledged = false }
        return HouseDeliveryEpoch(nextDeliveryEpoch++, delivery)
    }

    /**
     * Waits, then asks deliveryFactory for a new delivery until one succeeds or the lease runs
     * out, returning the delivery with the updated attempt count. Failures that
     * isRetryableSignalingFailure rejects are rethrown.
     */
    private suspend fun reconnect(startAttempt: Int): Pair<HousePhysicalDelivery, Int> {
        var attempt = startAttempt
        while (true) {
            val current = runtimeLease.current()
            // No attempt is made once the lease has no remaining validity.
            val remaining = Duration.between(now(), current.expiresAt).toMillis()
            if (current.status != "active" || remaining <= 0L) {
                throw HouseNetworkException()
            }
            // Past the last entry, the final delay repeats.
            val base = reconnectDelaysMillis[minOf(attempt, reconnectDelaysMillis.lastIndex)]
            delay(minOf(base, remaining))
            if (!runtimeLease.current().expiresAt.isAfter(now())) {
                throw HouseNetworkException()
            }
            attempt += 1
            try {
                return deliveryFactory() to attempt
            } catch (throwable: Throwable) {
                if (!isRetryableSignalingFailure(throwable)) throw throwable
            }
        }
    }

    /**
     * A pair is identified by its client and manager slots together.
     */
    private fun pair(route: HouseOverviewClientRoute): OverviewClientRouteId =
        OverviewClientRouteId(route.clientSlot, route.managerSlot)

    /**
     * The manager role owns the manager slot of a pair; any other role owns the client slot.
     */
    private fun ownSlot(id: OverviewClientRouteId): Int =
        if (parser.overviewRole == "manager") id.managerSlot else id.clientSlot

    private fun pair(prepare: HouseOverviewClientSignal.Prepare): OverviewClientRouteId =
        OverviewClientRouteId(prepare.clientSlot, prepare.managerSlot)

    private fun pair(signal: HouseOverviewClientSignal): OverviewClientRouteId = when (signal) {
        is HouseOverviewClientSignal.Waiting -> pair(signal.route)
        is HouseOverviewClientSignal.Assigned -> pair(signal.route)
        is HouseOverviewClientSignal.Changed -> pair(signal.route)
        is HouseOverviewClientSignal.Prepare -> pair(signal)
        is HouseOverviewClientSignal.Renewed -> OverviewClientRouteId(signal.clientSlot, signal.managerSlot)
        is HouseOverviewClientSignal.Abort -> OverviewClientRouteId(signal.clientSlot, signal.managerSlot)
    }

    private fun version(route: HouseOverviewClientRoute): Pair<Long, Long> =
        route.generation to route.routeEpoch

    private fun version(prepare: HouseOverviewClientSignal.Prepare): Pair<Long, Long> =
        prepare.generation to prepare.routeEpoch

    /**
     * Orders by generation first and route epoch second, so generation 2 with epoch 9 sorts before
     * generation 3 with epoch 0.
     */
    private fun compareVersion(first: Pair<Long, Long>, second: Pair<Long, Long>): Int =
        first.first.compareTo(second.first)
            .takeIf { it != 0 }
            ?: first.second.compareTo(second.second)

    /**
     * Identity plus the same endpoint and peer session; false when either side is null.
     */
    private fun samePrepare(
        first: HouseOverviewClientSignal.Prepare?,
        second: HouseOverviewClientSignal.Prepare?,
    ): Boolean {
        return samePrepareIdentity(first, second) &&
            first?.endpoint == second?.endpoint &&
            first?.peerSessionId == second?.peerSessionId
    }

    /**
     * Same match id, version and pair; false when either side is null.
     */
    private fun samePrepareIdentity(
        first: HouseOverviewClientSignal.Prepare?,
        second: HouseOverviewClientSignal.Prepare?,
    ): Boolean {
        return first != null &&
            second != null &&
            first.matchId == second.matchId &&
            version(first) == version(second) &&
            pair(first) == pair(second)
    }

    /**
     * A mismatch fails the require, which ends the channel.
     */
    private fun requireStablePrepareSnapshot(
        pair: PairState,
        prepare: HouseOverviewClientSignal.Prepare,
    ) {
        // A repeated Prepare identity must carry the same endpoint and peer session.
        listOf(pair.lastPrepare, pair.abortedPrepare).forEach {
            if (samePrepareIdentity(it, prepare)) {
                require(
                    it?.endpoint == prepare.endpoint &&
                        it?.peerSessionId == prepare.peerSessionId,
                )
            }
        }
    }

    /**
     * Leaves out the route epoch and endpoint expiry, so successive epochs of one assignment share
     * an authority. The connection auth is compared by its revealed value.
     */
    private fun HouseOverviewClientRoute.Assigned.sameAuthority(
        other: HouseOverviewClientRoute.Assigned,
    ): Boolean {
        return generation == other.generation &&
            pair(this) == pair(other) &&
            endpoint == other.endpoint &&
            connectionAuth.reveal() == other.connectionAuth.reveal() &&
            connectionContext == other.connectionContext
    }

    /**
     * Only used to check that two live signals buffered at the same revision agree; types other
     * than Assigned fall back to equals.
     */
    private fun sameSignal(
        first: HouseOverviewClientSignal,
        second: HouseOverviewClientSignal,
    ): Boolean {
        // Assigned signals are compared by revision, event type, authority, version
        // and endpoint expiry.
        if (
            first is HouseOverviewClientSignal.Assigned &&
            second is HouseOverviewClientSignal.Assigned
        ) {
            return first.routesRevision == second.routesRevision &&
                first.route.eventType == second.route.eventType &&
                first.route.sameAuthority(second.route) &&
                version(first.route) == version(second.route) &&
                first.route.endpointExpiresAt == second.route.endpointExpiresAt
        }
        return first == second
    }

    /**
     * No field values, including connection auth, appear in the string form.
     */
    override fun toString(): String = "HouseOverviewClientChannel(**redacted**)"

    /**
     * Per-pair state. The version belongs to the latest accepted route or Prepare. lastPrepare
     * outlives a handover, abortedPrepare blocks reapplying a Prepare, and published is the route
     * given to listeners, or null when nothing is usable.
     */
    private data class PairState(
        var version: Pair<Long, Long> = 0L to 0L,
        var revision: Long = 0L,
        var route: HouseOverviewClientRoute? = null,
        var prepare: HouseOverviewClientSignal.Prepare? = null,
        var lastPrepare: HouseOverviewClientSignal.Prepare? = null,
        var abortedPrepare: HouseOverviewClientSignal.Prepare? = null,
        var acknowledged: Boolean = false,
        var published: OverviewClientRoute? = null,
    )

    /**
     * The kind is sync, prepare or failed. startedAt is in elapsedRealtimeMillis units for
     * deadlines. prepare or route is set for the matching kind so pair-level clearing can find the
     * command.
     */
    private data class PendingCommand(
        val kind: String,
        val startedAt: Long,
        val prepare: HouseOverviewClientSignal.Prepare? = null,
        val route: HouseOverviewClientRoute.Assigned? = null,
    )

    /**
     * A per-listener queue filled under the state lock and drained outside it. The draining flag
     * lets one thread deliver at a time, so snapshots arrive in enqueue order. started holds
     * deliveries back until the first snapshot has been given.
     */
    private class RouteObserver<T : Any>(
        private val listener: (T) -> Unit,
    ) {
        private val pending = ConcurrentLinkedQueue<T>()
        private val draining = AtomicBoolean(false)
        private val started = AtomicBoolean(false)
        private val active = AtomicBoolean(true)

        fun enqueue(snapshot: T) {
            if (!active.get()) return
            pending.add(snapshot)
        }

        /**
         * The initial snapshot bypasses the queue, and anything enqueued since registration
         * follows it in order.
         */
        fun start(snapshot: T) {
            if (active.get()) listener(snapshot)
            started.set(true)
            drain()
        }

        /**
         * When the listener throws, the finally releases the flag and the exception propagates to
         * dispatchRoutes.
         */
        fun drain() {
            if (!started.get() || !draining.compareAndSet(false, true)) return
            // Re-check after releasing the drain flag so a racing enqueue is not
            // left undelivered.
            do {
                try {
                    while (active.get()) listener(pending.poll() ?: break)
                } finally {
                    draining.set(false)
                }
            } while (active.get() && pending.isNotEmpty() &&
                draining.compareAndSet(false, true)
            )
        }

        /**
         * Queued snapshots are discarded, and a drain in progress stops before its next delivery.
         */
        fun close() {
            active.set(false)
            pending.clear()
        }
    }
}
