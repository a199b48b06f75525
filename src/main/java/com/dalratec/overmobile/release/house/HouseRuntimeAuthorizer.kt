/*
 * Authorizes a product launch with the House service, then has a grant provider build a grant
 * while the House lease is renewed in the background, and releases both on failure. authorize gets
 * a House context from the gateway, launches a child coroutine that renews its lease until the
 * grant exists, and returns a LaunchContext built from the latest renewed lease. On any failure
 * the handle is recorded under a mutex as pending cleanup, then released: the local grant is
 * closed first, then the House lease. A cleanup that did not finish is retried at the start of the
 * next authorize call. houseCall turns gateway exceptions into RuntimeAuthorizationException and
 * decides whether each is retryable.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeAuthorizer
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeLease
import com.dalratec.overmobile.runtime.RuntimeRole
import com.dalratec.overmobile.runtime.StopReason

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HouseRuntimeAuthorizer(
    private val gateway: HouseRuntimeGateway,
    private val grantProvider: HouseRuntimeGrantProvider,
    private val now: () -> Instant = HouseServerTime::now,
) : RuntimeAuthorizer {
    /**
     * Holds at most one handle. It is set by cleanupPartialAuthorization and cleared only after
     * both the grant close and the gateway release succeed for that same handle.
     */
    private var pendingAuthorizationCleanup: RuntimeHandle? = null
    private val pendingCleanupMutex = Mutex()

    override suspend fun authorize(product: ProductId): LaunchContext {
        // If a leftover cleanup still fails, this throws before House is asked for a new
        // authorization, so a second handle is not created while one is pending.
        releasePendingAuthorizationCleanup()
        val houseContext = houseCall(AUTHORIZATION_FAILED_MESSAGE, allowRetry = false) {
            gateway.authorize(product)
        }
        val handle = houseContext.toHandle()
        try {
            return coroutineScope {
                // Shared with the renewal coroutine, which stores each validated renewal here, so
                // the returned lease comes from the newest renewal rather than the first
                // authorization.
                val latestContext = AtomicReference(houseContext)
                // Keeps the House lease alive while the grant is being created.
                val renewal = launch {
                    renewWhileGrantPending(latestContext)
                }
                try {
                    val grant = grantProvider.create(product, houseContext)
                    // The renewal is stopped and joined before latestContext is read, so no later
                    // renewal can replace the context after the lease is taken from it. If the
                    // renewal coroutine fails first, coroutineScope cancels grant creation and
                    // rethrows that failure.
                    renewal.cancelAndJoin()
                    val renewalContext = latestContext.get()
                    LaunchContext(
                        handle = handle,
                        lease = renewalContext.toLease(),
                        product = product,
                        grant = grant,
                    ).also {
                        // An already expired lease throws IllegalArgumentException here, which the
                        // Throwable branch below turns into a cleanup and a non-retryable failure.
                        require(it.lease.expiresAt.isAfter(now()))
                    }
                } finally {
                    // Also stops the renewal when grant creation throws, so the scope does not
                    // wait on a loop that never ends.
                    renewal.cancelAndJoin()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation still triggers cleanup; cleanupPartialAuthorization runs under
            // NonCancellable, so it can suspend even though the caller is cancelled.
            cleanupPartialAuthorization(handle)
            throw error
        } catch (error: RuntimeAuthorizationException) {
            cleanupPartialAuthorization(handle)
            throw error
        } catch (_: Throwable) {
            cleanupPartialAuthorization(handle)
            // Other errors are replaced by the fixed authorization message and marked
            // non-retryable, so their details are not passed on.
            throw RuntimeAuthorizationException(AUTHORIZATION_FAILED_MESSAGE, retryable = false, true)
        }
    }

    private suspend fun cleanupPartialAuthorization(handle: RuntimeHandle) {
        withContext(NonCancellable) {
            // The handle stays pending until its release succeeds, so a later call can retry it.
            pendingCleanupMutex.withLock {
                // Throws IllegalStateException if a different handle is still pending; registering
                // the same handle again is allowed.
                check(pendingAuthorizationCleanup == null || pendingAuthorizationCleanup == handle)
                pendingAuthorizationCleanup = handle
            }
            // A failed release is swallowed so the caller's original error is the one that
            // propagates, and the handle stays pending for the next authorize.
            runCatching { releasePendingAuthorizationCleanup() }
        }
    }

    private suspend fun renewWhileGrantPending(
        latestContext: AtomicReference<HouseRuntimeContext>,
    ) {
        // For example, renewAfterSeconds of 120 gives a first wait of 120,000 ms.
        var nextRenewalDelayMillis = latestContext.get().lease.renewAfterSeconds * 1000L
        while (coroutineContext.isActive) {
            delay(nextRenewalDelayMillis)
            val previousHouse = latestContext.get()
            // Once the last known lease has expired, the loop stops; the thrown failure cancels
            // the enclosing scope and with it grant creation.
            if (!previousHouse.lease.expiresAt.isAfter(now())) {
                throw RuntimeAuthorizationException(RENEWAL_FAILED_MESSAGE, retryable = false, true)
            }
            try {
                val renewedHouse = houseCall(RENEWAL_FAILED_MESSAGE, allowRetry = true) {
                    gateway.renew(previousHouse.lease.leaseId)
                }
                validateRenewedHouseContext(previousHouse, renewedHouse)
                // Under NonCancellable, the provider update and latestContext.set finish together
                // even if cancelAndJoin arrives between them, so they never disagree.
                withContext(NonCancellable) {
                    grantProvider.updateRuntimeContext(renewedHouse)
                    latestContext.set(renewedHouse)
                }
                nextRenewalDelayMillis = renewedHouse.lease.renewAfterSeconds * 1000L
            } catch (error: CancellationException) {
                throw error
            } catch (error: RuntimeAuthorizationException) {
                // For example, a retryable failure with 45 s left retries after 30 s. With 10 s
                // left it retries after 10 s; the expiry check above then fails unless time
                // remains.
                val remainingMillis = Duration.between(now(), previousHouse.lease.expiresAt).toMillis()
                if (!error.retryable || remainingMillis <= 0) throw error
                nextRenewalDelayMillis = minOf(RENEW_RETRY_MILLIS, remainingMillis)
            } catch (_: Throwable) {
                throw RuntimeAuthorizationException(RENEWAL_FAILED_MESSAGE, retryable = false, true)
            }
        }
    }

    private suspend fun releasePendingAuthorizationCleanup() {
        // The handle is read under the lock, but the network calls run outside it so the mutex is
        // not held while they suspend.
        val handle = pendingCleanupMutex.withLock { pendingAuthorizationCleanup } ?: return
        try {
            // The local grant is closed first. If that fails, the House lease is not released and
            // the handle stays pending.
            grantProvider.close(handle)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            throw RuntimeAuthorizationException(RELEASE_FAILED_MESSAGE, retryable = true, true)
        }
        houseCall(RELEASE_FAILED_MESSAGE, allowRetry = true) { gateway.release(handle.leaseId) }
        pendingCleanupMutex.withLock {
            // The handle is cleared only if it is still the one that was released.
            if (pendingAuthorizationCleanup == handle) {
                pendingAuthorizationCleanup = null
            }
        }
    }

    override suspend fun renew(context: LaunchContext): LaunchContext {
        val houseContext = houseCall(RENEWAL_FAILED_MESSAGE, allowRetry = true) {
            gateway.renew(context.handle.leaseId)
        }
        try {
            // Any failed check, including an unknown role in toLease, becomes a non-retryable
            // renewal failure. Gateway errors from houseCall above keep their own retryable flag.
            require(houseContext.toHandle() == context.handle)
            val lease = houseContext.toLease()
            require(lease.role == context.lease.role)
            require(lease.roleSlotIndex == context.lease.roleSlotIndex)
            require(lease.revision > context.lease.revision)
            require(lease.expiresAt.isAfter(now()))
            grantProvider.updateRuntimeContext(houseContext)
            // Only the lease is replaced; the handle, product and grant are carried over.
            return context.copy(lease = lease)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            throw RuntimeAuthorizationException(RENEWAL_FAILED_MESSAGE, retryable = false, true)
        }
    }

    /**
     * Unlike renew, this compares raw House fields, including the status string, capabilities and
     * grants, and throws IllegalArgumentException on the first mismatch.
     */
    private fun validateRenewedHouseContext(
        previous: HouseRuntimeContext,
        renewed: HouseRuntimeContext,
    ) {
        require(renewed.authorizationId == previous.authorizationId)
        require(renewed.productSessionId == previous.productSessionId)
        require(renewed.lease.leaseId == previous.lease.leaseId)
        require(renewed.lease.runtimeRole == previous.lease.runtimeRole)
        require(renewed.lease.roleSlotIndex == previous.lease.roleSlotIndex)
        require(renewed.lease.revision > previous.lease.revision)
        require(renewed.lease.status == "active")
        require(renewed.lease.expiresAt.isAfter(now()))
        require(renewed.grantedCapabilities == previous.grantedCapabilities)
        require(renewed.grants == previous.grants)
    }

    /**
     * The House release is tried even when the local close failed, and the local failure is
     * reported afterwards as retryable. If the gateway release itself throws, that error
     * propagates instead.
     */
    override suspend fun release(handle: RuntimeHandle, reason: StopReason) {
        var localCleanupFailed = false
        try {
            grantProvider.close(handle)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            localCleanupFailed = true
        }
        houseCall(RELEASE_FAILED_MESSAGE, allowRetry = true) { gateway.release(handle.leaseId) }
        if (localCleanupFailed) {
            throw RuntimeAuthorizationException(RELEASE_FAILED_MESSAGE, retryable = true, true)
        }
    }

    /**
     * For example, with allowRetry a HouseServiceException with status 503 or 429 is retryable,
     * while 404 is not. A service error keeps its own message when it has one.
     */
    private suspend fun <T> houseCall(
        safeMessage: String,
        allowRetry: Boolean,
        block: suspend () -> T,
    ): T {
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: HouseServiceException) {
            throw RuntimeAuthorizationException(
                message = error.message ?: safeMessage,
                retryable = allowRetry && (error.statusCode == 429 || error.statusCode >= 500),
                true,
            )
        } catch (error: HouseNetworkException) {
            throw RuntimeAuthorizationException(message = safeMessage, retryable = allowRetry, true)
        } catch (error: HouseSessionException) {
            throw RuntimeAuthorizationException(message = safeMessage, retryable = false, true)
        } catch (error: HouseContractException) {
            throw RuntimeAuthorizationException(message = safeMessage, retryable = false, true)
        } catch (error: RuntimeAuthorizationException) {
            // Errors that are already mapped pass through unchanged.
            throw error
        } catch (error: Throwable) {
            throw RuntimeAuthorizationException(message = safeMessage, retryable = false, true)
        }
    }

    private fun HouseRuntimeContext.toHandle(): RuntimeHandle {
        return RuntimeHandle(
            authorizationId = authorizationId,
            productSessionId = productSessionId,
            leaseId = lease.leaseId,
        )
    }

    /**
     * An unknown role string throws IllegalArgumentException, which every caller turns into a
     * non-retryable failure.
     */
    private fun HouseRuntimeContext.toLease(): RuntimeLease {
        return RuntimeLease(
            expiresAt = lease.expiresAt,
            renewAfterSeconds = lease.renewAfterSeconds,
            role = when (lease.runtimeRole) {
                "client" -> RuntimeRole.CLIENT
                "peer" -> RuntimeRole.PEER
                "manager" -> RuntimeRole.MANAGER
                else -> throw IllegalArgumentException("Unknown runtime role.")
            },
            roleSlotIndex = lease.roleSlotIndex,
            revision = lease.revision,
        )
    }

    private companion object {
        const val AUTHORIZATION_FAILED_MESSAGE = "House에서 제품 실행 권한을 확인하지 못했습니다."
        const val RENEWAL_FAILED_MESSAGE = "House 제품 사용 권한을 갱신하지 못했습니다."
        const val RELEASE_FAILED_MESSAGE = "House 제품 실행을 종료하지 못했습니다."
        /**
         * Upper bound on the wait before retrying after a retryable renewal failure.
         */
        const val RENEW_RETRY_MILLIS = 30_000L
    }
}
