/*
 * Runs one runtime session at a time. start authorizes a product under operationMutex, publishes
 * each transition on a StateFlow and launches a loop on cleanupScope that renews the lease until a
 * stop or lease loss. stopRegistered cancels renewal, clears the active context and releases the
 * handle through the authorizer. A failed release is kept as pending cleanup, and the next start
 * or stop retries it. activeContext and pendingCleanup are only changed while the mutex is held,
 * and pendingStops makes starts fail fast while any stop is queued.
 */
package com.dalratec.overmobile.runtime

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCoordinator(
    private val authorizer: RuntimeAuthorizer,
    private val cleanupScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val now: () -> Instant = HouseServerTime::now,
) {
    private val operationMutex = Mutex()
    private val mutableState = MutableStateFlow<RuntimeState>(RuntimeState.Idle)
    private val renewalJob = AtomicReference<Job?>(null)
    /**
     * Counts stops that were requested but whose stopRegistered has not yet finished. It rises
     * before the stop waits for the mutex, so a start arriving in the meantime is refused.
     */
    private val pendingStops = AtomicInteger(0)

    /**
     * Set by a successful start and replaced by each valid renewal. It stays set after LeaseLost,
     * so start keeps refusing until a stop clears it.
     */
    private var activeContext: LaunchContext? = null
    /**
     * Holds a handle whose release failed, so the next start or stop tries that release again
     * first.
     */
    private var pendingCleanup: PendingCleanup? = null

    val state: StateFlow<RuntimeState> = mutableState.asStateFlow()

    suspend fun start(product: ProductId): LaunchContext {
        // Cheap early check without the lock. The same condition is checked again under the mutex.
        if (pendingStops.get() > 0) throw RuntimeAlreadyActiveException()
        return operationMutex.withLock {
            if (
                activeContext != null ||
                pendingStops.get() > 0 ||
                mutableState.value is RuntimeState.Starting ||
                mutableState.value is RuntimeState.Stopping
            ) {
                throw RuntimeAlreadyActiveException()
            }
            // Retries a leftover failed release before authorizing. If that release throws again,
            // start fails; with nothing pending, this only resets the state to Idle.
            releasePendingCleanupLocked()
            mutableState.value = RuntimeState.Starting(product)
            try {
                val context = authorizer.authorize(product)
                // These checks throw IllegalStateException, which the generic catch handles, so
                // activeContext stays null and no renewal is scheduled.
                check(context.product === product) { "Runtime authorizer returned a different product." }
                check(context.lease.expiresAt.isAfter(now())) { "Runtime authorizer returned an expired lease." }
                activeContext = context
                mutableState.value = RuntimeState.Active(context)
                scheduleRenewal(context.handle)
                context
            } catch (error: RuntimeAuthorizationException) {
                // The authorizer's text is kept only when it is flagged displayable and not blank.
                // The rethrown exception is always marked displayable.
                val message = error.message?.takeIf {
                    error.safeToDisplay && it.isNotBlank()
                } ?: AUTHORIZATION_FAILED_MESSAGE
                mutableState.value = RuntimeState.Failed(message)
                throw RuntimeAuthorizationException(message, error.retryable, safeToDisplay = true)
            } catch (error: Throwable) {
                mutableState.value = RuntimeState.Failed(START_FAILED_MESSAGE)
                throw error
            }
        }
    }

    suspend fun stop(reason: StopReason) {
        // The matching decrement is in stopRegistered's finally block.
        pendingStops.incrementAndGet()
        stopRegistered(reason)
    }

    fun requestStop(reason: StopReason): Job {
        pendingStops.incrementAndGet()
        // The count rises before the job is launched, so a start called right after requestStop
        // returns is refused even if the job has not run yet.
        return cleanupScope.launch { stopRegistered(reason) }
    }

    private suspend fun stopRegistered(reason: StopReason) {
        try {
            // Cancelling before taking the lock keeps a renewal loop that is delaying or waiting
            // for the mutex from competing with this stop.
            cancelRenewal()
            operationMutex.withLock {
                // A start that held the mutex first may have scheduled a renewal meanwhile.
                cancelRenewal()
                // With no active session, this still retries any leftover release or just reports
                // Idle.
                val context = activeContext ?: run {
                    releasePendingCleanupLocked()
                    return
                }
                mutableState.value = RuntimeState.Stopping(context.handle)
                activeContext = null
                // Recorded before the release call, so a throwing release leaves the handle
                // pending for a later retry, while activeContext is already cleared.
                pendingCleanup = PendingCleanup(context.handle, reason)
                releasePendingCleanupLocked()
            }
        } finally {
            pendingStops.decrementAndGet()
        }
    }

    /**
     * The caller must hold operationMutex. An authorizer failure is rethrown as a new exception
     * carrying only the fixed release message.
     */
    private suspend fun releasePendingCleanupLocked() {
        val cleanup = pendingCleanup ?: run {
            mutableState.value = RuntimeState.Idle
            return
        }
        mutableState.value = RuntimeState.Stopping(cleanup.handle)
        try {
            authorizer.release(cleanup.handle, cleanup.reason)
            pendingCleanup = null
            mutableState.value = RuntimeState.Idle
        } catch (error: RuntimeAuthorizationException) {
            mutableState.value = RuntimeState.Failed(RELEASE_FAILED_MESSAGE)
            throw RuntimeAuthorizationException(RELEASE_FAILED_MESSAGE)
        } catch (error: Throwable) {
            mutableState.value = RuntimeState.Failed(RELEASE_FAILED_MESSAGE)
            throw error
        }
    }

    private fun scheduleRenewal(handle: RuntimeHandle) {
        // The job is lazy so that it only runs once stored. The check requires that a stop has
        // cleared any earlier job, including a loop that ended by itself.
        val job = cleanupScope.launch(start = CoroutineStart.LAZY) {
            renewUntilStopped(handle)
        }
        check(renewalJob.compareAndSet(null, job))
        job.start()
    }

    private suspend fun renewUntilStopped(handle: RuntimeHandle) {
        // Gives up if the session was stopped or replaced before the loop began. For example,
        // renewAfterSeconds of 300 gives a first wait of 300_000 ms.
        var delayMillis = operationMutex.withLock {
            activeContext?.takeIf { it.handle == handle }?.lease?.renewAfterSeconds?.times(1_000L)
        } ?: return
        while (currentCoroutineContext().isActive) {
            delay(delayMillis)
            // A null result ends the loop, but the finished job stays in renewalJob until a stop
            // clears it.
            delayMillis = renewLocked(handle) ?: return
        }
    }

    /**
     * The mutex is held across the authorizer call, so a stop waits for an in-flight renewal to
     * finish.
     */
    private suspend fun renewLocked(handle: RuntimeHandle): Long? = operationMutex.withLock {
        val active = activeContext?.takeIf { it.handle == handle } ?: return@withLock null
        if (!active.lease.expiresAt.isAfter(now())) {
            publishLeaseLostLocked(active)
            return@withLock null
        }

        val renewed = try {
            authorizer.renew(active)
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: RuntimeAuthorizationException) {
            // Retryable failures are retried while the current lease is still valid.
            if (error.retryable && active.lease.expiresAt.isAfter(now())) {
                val remaining = Duration.between(now(), active.lease.expiresAt).toMillis()
                if (remaining > 0) {
                    // With 12 s of lease left, the retry comes after 12_000 ms, and the expiry
                    // check then publishes LeaseLost. With an hour left, it retries every 30_000
                    // ms.
                    return@withLock minOf(RENEW_RETRY_MILLIS, remaining)
                }
            }
            publishLeaseLostLocked(active)
            return@withLock null
        } catch (error: Throwable) {
            publishLeaseLostLocked(active)
            return@withLock null
        }

        try {
            validateRenewedContext(active, renewed)
        } catch (error: Throwable) {
            publishLeaseLostLocked(active)
            return@withLock null
        }

        activeContext = renewed
        mutableState.value = RuntimeState.Active(renewed)
        (renewed.lease.renewAfterSeconds * 1_000L)
    }

    /**
     * Product and grant must be the same instances, the handle must be equal and the revision must
     * be strictly higher, so a stale renewal is rejected.
     */
    private fun validateRenewedContext(previous: LaunchContext, renewed: LaunchContext) {
        check(renewed.handle == previous.handle) { "Runtime renewal changed its identity." }
        check(renewed.product === previous.product) { "Runtime renewal changed its product." }
        check(renewed.grant === previous.grant) { "Runtime renewal changed its connection grant." }
        check(renewed.lease.revision > previous.lease.revision) { "Runtime renewal revision did not advance." }
        check(renewed.lease.expiresAt.isAfter(now())) { "Runtime renewal returned an expired lease." }
    }

    private fun publishLeaseLostLocked(context: LaunchContext) {
        mutableState.value = RuntimeState.LeaseLost(
            context = context,
            message = RENEWAL_FAILED_MESSAGE,
        )
    }

    private fun cancelRenewal() {
        renewalJob.getAndSet(null)?.cancel()
    }

    private data class PendingCleanup(val handle: RuntimeHandle, val reason: StopReason)

    private companion object {
        const val RENEW_RETRY_MILLIS = 30_000L
        const val AUTHORIZATION_FAILED_MESSAGE = "실행 권한을 확인하지 못했습니다."
        const val START_FAILED_MESSAGE = "제품 실행을 시작하지 못했습니다."
        const val RENEWAL_FAILED_MESSAGE = "제품 사용 권한이 만료되었거나 회수되었습니다."
        const val RELEASE_FAILED_MESSAGE = "제품 실행을 종료하지 못했습니다."
    }
}
