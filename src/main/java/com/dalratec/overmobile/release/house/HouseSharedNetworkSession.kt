/*
 * Keeps a shared network session between a gateway and a local network driver. A background poller
 * and each path-opening call share one mutex and all run poll(). poll() sends this side's
 * channels, owned uses, offers and Tailscale address to the gateway, then applies the returned
 * snapshot to the driver: it sets permissions and connects or tears down carriers. acquire() asks
 * the gateway for a use and polls until a ready link carries it, then wraps the result in a path.
 * Each use has a validity object that is revoked when the use leaves the snapshot, is retired, or
 * authorization is rejected. close() stops the poller, releases owned uses and closes the driver.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeEndpointValiditySource
import com.dalratec.overmobile.runtime.SharedNetworkChannel
import com.dalratec.overmobile.runtime.SharedNetworkPath
import com.dalratec.overmobile.runtime.SharedNetworkPathSource
import com.dalratec.overmobile.runtime.SharedNetworkStage
import com.dalratec.overmobile.runtime.SharedNetworkUseValidity
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.BooleanSupplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * now gives server-aligned instants, which are compared with lease, endpoint and use expiry.
 * elapsedMillis is a monotonic millisecond counter used for the 25 s deadlines and the carrier
 * backoff.
 */
internal class HouseSharedNetworkSession(
    private val gateway: HouseSharedNetworkGateway,
    internal val driver: HouseSharedNetworkDriver,
    initialContext: HouseRuntimeContext,
    private val scope: CoroutineScope,
    internal val now: () -> Instant = { HouseServerTime.now() },
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Guards the plain mutable fields below (owned, offers, connected, retries, channels, state,
    // tailscale, tailscaleRequested, started). poll() is only called while it is held.
    internal val mutex = Mutex()
    // Becomes true once, in close(). The poller loop, active(), poll() and retire() all check it.
    internal val closed = AtomicBoolean()
    // Holds use ids this side has given up. add() is what makes retire() run only once per id. Ids
    // are never removed, so a retired use stays out of reported uses and permitted links.
    private val retired = ConcurrentHashMap.newKeySet<String>()
    // Concurrent because retire(), revoke() and close() reach it outside the mutex. It is filled
    // in poll() for every use id seen in a snapshot.
    private val validity = ConcurrentHashMap<String, SharedNetworkUseValidity>()
    private val owned = linkedSetOf<String>()
    private val offers = linkedMapOf<String, HouseNetworkOffer>()
    // Maps a link id to a key for the carrier the driver last connected: "tailscale:<own
    // address>:<candidate host>" or "peer:<offer id>". A carrier is reconnected only when the
    // expected key differs.
    private val connected = linkedMapOf<String, String>()
    private val retries = linkedMapOf<String, CarrierRetry>()
    internal var channels = emptyList<HouseNetworkChannel>()
    private var state: HouseNetworkState? = null
    private var tailscale: String? = null
    private var tailscaleRequested = false
    private var started = false
    @Volatile internal var context = initialContext
    // Polls about every 3 s until the session closes or the scope is cancelled. Ordinary failures
    // are swallowed so the loop keeps going.
    private val poller = scope.launch {
        while (isActive && !closed.get()) {
            try {
                mutex.withLock { poll() }
            } catch (error: HouseServiceException) {
                // Rejected authorization invalidates every granted use.
                if (error.statusCode in setOf(400, 401, 403, 409)) revoke()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelAndJoin() in close() can end the loop.
                throw error
            } catch (_: Exception) {
            }
            delay(3_000L)
        }
    }

    // Accepts only a newer revision of the same authorization, product session and lease. For
    // example, revision 3 then 4 is accepted; 4 then 4 fails require() with
    // IllegalArgumentException.
    fun update(next: HouseRuntimeContext) {
        val current = context
        require(
            next.authorizationId == current.authorizationId &&
                next.productSessionId == current.productSessionId &&
                next.lease.leaseId == current.lease.leaseId &&
                next.lease.revision > current.lease.revision
        )
        context = next
    }

    fun source(
        reference: String,
        routeValidity: RuntimeEndpointValiditySource,
        expectedPeer: String? = null,
    ): SharedNetworkPathSource =
        object : SharedNetworkPathSource {
            // Blocks the calling thread until the mutex is free. The first call with no snapshot
            // yet runs poll(), so the gateway assigns the address.
            override fun localAddress(): String = runBlocking(Dispatchers.IO) {
                mutex.withLock {
                    if (state == null) poll()
                    checkNotNull(state).address
                }
            }

            override fun open(
                stage: SharedNetworkStage,
                localChannels: List<SharedNetworkChannel>,
                active: BooleanSupplier,
            ): SharedNetworkPath = runBlocking(Dispatchers.IO) {
                // Cancellation and authorization errors pass through unchanged. Status 429 or 5xx
                // becomes an IOException, treated as transient. Every other exception, including
                // require or check failures inside acquire, becomes a plain IOException.
                try {
                    acquire(
                        reference,
                        stage,
                        localChannels,
                        routeValidity,
                        expectedPeer,
                        active,
                    )
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: RuntimeAuthorizationException) {
                    throw failure
                } catch (failure: HouseServiceException) {
                    if (failure.statusCode == 429 || failure.statusCode >= 500) {
                        throw IOException("Shared connection temporarily unavailable.")
                    }
                    // Any other service status is reported as a refused permission to rebuild after.
                    throw RuntimeAuthorizationException(
                        "공용 연결 권한이 거절되었습니다. 다시 연결해 주세요.",
                        retryable = true,
                    )
                } catch (failure: Exception) {
                    throw IOException("Shared connection unavailable.")
                }
            }
        }

    private suspend fun acquire(
        reference: String,
        stage: SharedNetworkStage,
        localChannels: List<SharedNetworkChannel>,
        routeValidity: RuntimeEndpointValiditySource,
        expectedPeer: String?,
        caller: BooleanSupplier,
    ): SharedNetworkPath {
        // Re-evaluated at each use. It requires that the caller still wants the path, the session
        // is open, and both the lease and the route endpoint are unexpired.
        fun active() = caller.asBoolean && !closed.get() &&
            context.lease.expiresAt.isAfter(now()) &&
            routeValidity.endpointExpiresAt().isAfter(now())
        if (!active()) throw IOException("Shared connection authorization expired.")
        var acquired: HouseNetworkAcquisition? = null
        try {
            mutex.withLock {
                check(active())
                // Channels are replaced before polling, so the gateway sees this caller's local
                // channels.
                channels = localChannels.map { HouseNetworkChannel(it.name, it.protocol, it.port) }
                poll()
            }
            // For the Tailscale stage, the embedded address must exist before a use is requested
            // from the gateway.
            if (stage == SharedNetworkStage.TAILSCALE) {
                awaitTailscale { active() }
            }
            val acquisition = mutex.withLock {
                if (!active()) throw IOException("Shared connection was cancelled.")
                // The id goes into owned under the lock, so the next poll reports it. acquired is
                // set so the catch block can retire it.
                gateway.acquire(context.authorizationId, reference, stage.wire).also {
                    owned += it.id
                    acquired = it
                    poll()
                }
            }
            // Waiting stops at whichever comes first: 25 s of monotonic time, expiry of the
            // acquisition, or the caller going inactive. Each round sleeps 200 ms.
            val deadline = elapsedMillis() + 25_000L
            while (active() && acquisition.expiresAt.isAfter(now()) && elapsedMillis() < deadline) {
                val opened: SharedNetworkPath? = mutex.withLock {
                    poll()
                    // A null result means "not yet": no snapshot, no single link carrying the use,
                    // or a carrier that is not ready.
                    val snapshot = state ?: return@withLock null
                    val link = snapshot.links.singleOrNull { link ->
                        link.uses.any { it.id == acquisition.id }
                    } ?: return@withLock null
                    val use = link.uses.single { it.id == acquisition.id }
                    require(use.initiator && use.reference == reference && use.stage == stage.wire)
                    expectedPeer?.let { require(it == link.peerAddress) }
                    if (!driver.ready(link.id, stage.wire)) return@withLock null
                    // poll() just created a validity for every use in the snapshot, so this entry
                    // exists.
                    val currentValidity = checkNotNull(validity[use.id])
                    if (!currentValidity.isValid()) {
                        throw IOException("Shared connection use expired.")
                    }
                    // The path stays usable while the caller, the session and the granted use remain valid.
                    return@withLock HouseSharedNetworkPath(
                        use,
                        snapshot,
                        link,
                        caller,
                        this@HouseSharedNetworkSession,
                        currentValidity,
                        stage,
                        acquisition,
                    )
                }
                if (opened != null) return opened
                delay(200)
            }
            throw IOException("Shared connection path could not be established.")
        } catch (error: Throwable) {
            // Any failure, cancellation included, retires the acquired use so it is released and
            // no longer permitted. The original error is then rethrown.
            acquired?.let { retire(it.id) }
            throw error
        }
    }

    // Checks driver status about every 500 ms for up to 25 s and returns once an address is known.
    // Three cases throw a displayable authorization error: states needing machine approval,
    // another user, or login/stopped, and any status with an auth URL.
    private suspend fun awaitTailscale(active: () -> Boolean) {
        val deadline = elapsedMillis() + 25_000L
        while (true) {
            if (!active() || elapsedMillis() >= deadline) {
                throw IOException("Embedded Tailscale is still starting. Please reconnect.")
            }
            val status = mutex.withLock {
                // Once set, later polls keep refreshing the Tailscale address.
                tailscaleRequested = true
                driver.tailscaleStatus(true).also {
                    tailscale = it.address
                    // Polls only when an address appears, so the gateway learns it promptly.
                    if (it.address != null) poll()
                }
            }
            if (!active()) throw IOException("Shared connection was cancelled.")
            if (status.address != null) return
            val guidance = when {
                status.state == HouseTailscaleState.NEEDS_MACHINE_AUTH ->
                    "Tailscale 관리자 장비 승인이 필요합니다. 승인 후 다시 연결해 주세요."
                status.state == HouseTailscaleState.IN_USE_OTHER_USER ->
                    "Tailscale 장비의 사용 계정을 확인한 후 다시 연결해 주세요."
                status.authUrl != null || status.state == HouseTailscaleState.NEEDS_LOGIN ||
                    status.state == HouseTailscaleState.STOPPED ->
                    "내장 Tailscale 로그인이 필요합니다. 로그인 후 다시 연결해 주세요."
                else -> null
            }
            if (guidance != null) {
                throw RuntimeAuthorizationException(guidance, safeToDisplay = true)
            }
            delay(500)
        }
    }

    internal suspend fun poll() {
        // Fails with IllegalStateException once closed or after the lease expires. The poller
        // swallows this; acquire maps it to IOException.
        check(!closed.get() && context.lease.expiresAt.isAfter(now()))
        if (started && tailscaleRequested) tailscale = driver.tailscaleStatus(false).address
        val snapshot = gateway.state(
            authorizationId = context.authorizationId,
            engineId = driver.engineId,
            publicKey = driver.publicKey,
            channels = channels,
            uses = owned - retired,
            offers = offers.toMap(),
            tailscaleAddress = tailscale,
        )
        // The gateway-assigned address must stay the same for the whole session. A change throws
        // before any of the new snapshot is applied.
        state?.let { require(snapshot.address == it.address) }
        if (!started) {
            driver.start(snapshot.address)
            started = true
        }
        val current = snapshot.links.flatMap { it.uses }.associateBy { it.id }
        // Validities for uses missing from the snapshot are revoked but kept in the map. A use
        // that reappears then goes through update().
        validity.forEach { (id, value) -> if (id !in current) value.revoke() }
        current.values.forEach { use ->
            val existing = validity[use.id]
            // A Tailscale use is valid until the earlier of its own expiry and its candidate's
            // expiry. For example, use 10:05 and candidate 10:02 give 10:02.
            val until = if (use.stage == "tailscale") {
                minOf(use.expiresAt, checkNotNull(use.tailscaleCandidate).expiresAt)
            } else {
                use.expiresAt
            }
            if (existing == null) {
                validity[use.id] = SharedNetworkUseValidity(
                    useId = use.id,
                    reference = use.reference,
                    expiresAt = until,
                    wallClockAnchor = now(),
                    elapsedMillis = elapsedMillis,
                )
            } else {
                existing.update(use.id, use.reference, until)
            }
        }
        state = snapshot
        // Permissions are applied once here, using carriers from the previous round, and again at
        // the end, after this round's connects and removals.
        driver.permissions(effectiveLinks(snapshot))
        // Links gone from the snapshot lose their carrier, offer and backoff entry.
        val active = snapshot.links.map { it.id }.toSet()
        (connected.keys + offers.keys + retries.keys)
            .filterNot(active::contains)
            .forEach { id ->
                removeCarrier(id)
                retries.remove(id)
            }
        for (link in snapshot.links) {
            // Uses that are retired or no longer valid are ignored. A link left with none is torn
            // down.
            val uses = link.uses.filterNot {
                it.id in retired ||
                    validity[it.id]?.isValid() != true
            }
            if (uses.isEmpty()) {
                removeCarrier(link.id)
                retries.remove(link.id)
                continue
            }
            // A Tailscale use is preferred over peer uses on the same link.
            val use = uses.firstOrNull { it.stage == "tailscale" } ?: uses.first()
            if (driver.failed(link.id, use.stage)) {
                retryCarrier(link.id)
                continue
            }
            if (driver.ready(link.id, use.stage)) retries.remove(link.id)
            val retry = retries[link.id]
            // While the backoff window is open, the link is skipped this round.
            if (retry != null && elapsedMillis() < retry.afterMillis) continue
            if (use.stage == "tailscale") {
                tailscaleRequested = true
                tailscale = driver.tailscaleStatus(false).address
                // Without an own Tailscale address, the link waits for a later poll.
                val address = tailscale ?: continue
                // The key includes both the own address and the candidate host, so a change in
                // either one forces a reconnect.
                val expected = "tailscale:$address:${use.tailscaleCandidate!!.host}"
                if (connected[link.id] != expected) {
                    try {
                        driver.connect(link.copy(uses = listOf(use)))
                        connected[link.id] = expected
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        retryCarrier(link.id)
                    }
                }
                continue
            }
            // Peer carriers: the controlling side offers first, the other side answers the remote offer.
            val offer = link.offer
            var local = offers[link.id]
            // On the answering side, the remote sent a fresh offer (empty replyTo) but the local
            // answer points at an older offer. The stale answer and its carrier are dropped and
            // rebuilt below.
            if (!link.controlling && local != null && offer?.replyTo == "" &&
                local.replyTo != offer?.id
            ) {
                driver.remove(link.id)
                connected.remove(link.id)
                offers.remove(link.id)
                local = null
            }
            // The controlling side prepares an offer with an empty replyTo. The answering side
            // prepares a reply carrying the remote offer's id.
            if (local == null && (link.controlling || offer?.replyTo == "")) {
                offers[link.id] = driver.prepare(link.id, snapshot.servers, if (link.controlling) "" else checkNotNull(offer).id)
            }
            local = offers[link.id]
            // The code connects only when the pair matches. The controlling side needs the remote
            // answer to reply to its offer. The answering side needs an unanswered remote offer
            // that its own reply targets.
            if (offer == null || local == null ||
                if (link.controlling) offer.replyTo != local.id else offer.replyTo != "" || local.replyTo != offer.id
            ) {
                continue
            }
            val expected = "peer:${offer.id}"
            if (connected[link.id] == expected) continue
            val existing = connected[link.id]
            // A connected Tailscale carrier is removed first. The peer carrier is then negotiated
            // from a fresh offer on a later round.
            if (existing?.startsWith("tailscale:") == true) {
                driver.remove(link.id)
                connected.remove(link.id)
                offers.remove(link.id)
                continue
            }
            try {
                driver.connect(link)
                connected[link.id] = expected
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                retryCarrier(link.id)
            }
        }
        driver.permissions(effectiveLinks(snapshot))
    }

    private fun removeCarrier(id: String) {
        driver.remove(id)
        connected.remove(id)
        offers.remove(id)
    }

    // Exponential backoff: 1s doubling per attempt, capped at 30s.
    private fun retryCarrier(id: String) {
        val previous = retries[id]
        val attempt = previous?.attempt ?: 0
        val nextAttempt = attempt + 1
        removeCarrier(id)
        // Example delays by prior attempt: 0 gives 1 s, 1 gives 2 s, 4 gives 16 s, 5 gives 32 s,
        // which is cut to 30 s. The shift is limited to 5, so later attempts also get 30 s.
        val delayMillis = (1_000L shl attempt.coerceAtMost(5)).coerceAtMost(30_000L)
        retries[id] = CarrierRetry(nextAttempt, elapsedMillis() + delayMillis)
    }

    private data class CarrierRetry(val attempt: Int, val afterMillis: Long)

    // A link's permitted uses must match the stage of its current carrier: "tailscale" if the
    // connected key starts with it, otherwise "peer". Links with no such uses are left out.
    private fun effectiveLinks(snapshot: HouseNetworkState): List<HouseNetworkLink> =
        snapshot.links.mapNotNull { link ->
            val stage = if (connected[link.id]?.startsWith("tailscale:") == true) {
                "tailscale"
            } else {
                "peer"
            }
            val uses = link.uses.filter { use ->
                use.id !in retired &&
                    validity[use.id]?.isValid() == true &&
                    use.stage == stage
            }
            if (uses.isEmpty()) null else link.copy(uses = uses)
        }

    // Revokes at once, then releases in the scope under the mutex. If the release fails, the id
    // stays in owned, but it is still excluded from reports because it is retired.
    internal fun retire(id: String) {
        if (!retired.add(id)) return
        validity[id]?.revoke()
        if (closed.get()) return
        scope.launch {
            mutex.withLock {
                if (closed.get()) return@launch
                // Permissions are recomputed without the retired use before the gateway call.
                state?.let { driver.permissions(effectiveLinks(it)) }
                try {
                    gateway.release(context.authorizationId, id)
                    owned -= id
                } catch (_: Exception) {
                }
            }
        }
    }

    // Called by the poller on a rejected authorization. Owned uses are kept, and the driver is
    // cleared only if it was started.
    private fun revoke() {
        validity.values.forEach(SharedNetworkUseValidity::revoke)
        if (started) driver.permissions(emptyList())
    }

    suspend fun close() {
        closed.set(true)
        // Joining the poller before taking the mutex ensures no later poll overlaps the release
        // loop.
        poller.cancelAndJoin()
        validity.values.forEach(SharedNetworkUseValidity::revoke)
        mutex.withLock {
            // runCatching keeps a driver error from preventing the releases.
            if (started) runCatching { driver.permissions(emptyList()) }
            var failure: Throwable? = null
            try {
                // Iterates a copy because successful releases are removed from owned during the
                // loop. Only the first failure is kept.
                for (id in owned.toList()) {
                    try {
                        gateway.release(context.authorizationId, id)
                        owned.remove(id)
                    } catch (error: Exception) {
                        if (failure == null) failure = error
                    }
                }
            } finally {
                // The driver is closed even when releasing throws something other than an
                // Exception.
                driver.close()
            }
            // The first release failure is rethrown only after the driver has been closed.
            failure?.let { throw it }
        }
    }
}
