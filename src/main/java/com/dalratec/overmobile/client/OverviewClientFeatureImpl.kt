/*
 * Adapts a runtime controller into the public Overview Client feature and publishes progress as a
 * StateFlow of OverviewClientState. start validates the launch context and moves to STARTING. It
 * then subscribes to the grant's invalidation source and starts the controller inside runIfValid
 * before reporting ACTIVE. After that, a route invalidation, a controller callback with FAILED or
 * STOPPED, or an explicit stop or release ends the session. Every transition runs under one lock,
 * and the active flag is flipped with compareAndSet so that only one path performs the teardown.
 */
package com.dalratec.overmobile.client

import android.content.Context

import com.dalratec.overmobile.client.internal.AndroidOverviewClientRuntimeController
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverviewClientGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeInvalidationSubscription
import com.dalratec.overmobile.runtime.StopReason

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OverviewClientFeatureImpl internal constructor(
    private val controller: OverviewClientRuntimeController,
) : OverviewClientFeature {
    /**
     * Passes the application context rather than the caller's context to the Android controller.
     */
    constructor(context: Context) : this(
        AndroidOverviewClientRuntimeController(context.applicationContext),
    )

    private val mutableState = MutableStateFlow(OverviewClientState())
    private val lifecycleLock = Any()
    /**
     * Set by a successful claim in start and cleared by the first teardown path, which keeps later
     * listener callbacks from tearing down again.
     */
    private val active = AtomicBoolean(false)
    /**
     * Once set it is never cleared, so release is one-shot and start refuses to run afterwards.
     */
    private val released = AtomicBoolean(false)
    /**
     * Holds at most one live invalidation subscription, and every teardown path clears and closes
     * it.
     */
    private val invalidationSubscription = AtomicReference<RuntimeInvalidationSubscription?>()

    override val state: StateFlow<OverviewClientState> = mutableState.asStateFlow()

    /** Ends an active session with a failure state when the route is invalidated. */
    private val routeInvalidationListener: () -> Unit = {
        synchronized(lifecycleLock) {
            // Only the teardown that flips active wins, so invalidations arriving after stop or a
            // failure do nothing.
            if (active.compareAndSet(true, false)) {
                clearInvalidationSubscription()
                controller.setListener(null)
                // Stop errors are swallowed so the FAILED state is still published.
                runCatching { controller.stop() }
                mutableState.value = OverviewClientState(
                    OverviewClientPhase.FAILED,
                    SERVICE_FAILED_MESSAGE,
                    controller.isRemoteInputAvailable,
                )
            }
        }
    }

    /** Ends the session on FAILED or STOPPED and refreshes the status while ACTIVE. */
    private val serviceListener = OverviewClientRuntimeController.Listener { status, phase ->
        synchronized(lifecycleLock) {
            if (phase == OverviewClientPhase.FAILED || phase == OverviewClientPhase.STOPPED) {
                if (active.compareAndSet(true, false)) {
                    clearInvalidationSubscription()
                    controller.setListener(null)
                    runCatching { controller.stop() }
                    mutableState.value = OverviewClientState(
                        phase,
                        if (phase == OverviewClientPhase.FAILED) {
                            SERVICE_FAILED_MESSAGE
                        } else {
                            "화면 공유가 종료되었습니다."
                        },
                        controller.isRemoteInputAvailable,
                    )
                }
            } else if (phase == OverviewClientPhase.ACTIVE) {
                // ACTIVE callbacks arriving after teardown are dropped so they cannot overwrite
                // the final state, and a blank status becomes a null message.
                if (!active.get()) return@Listener
                mutableState.value = OverviewClientState(
                    phase = OverviewClientPhase.ACTIVE,
                    statusMessage = status.ifBlank { null },
                    remoteInputAvailable = controller.isRemoteInputAvailable,
                )
            }
        }
    }

    override suspend fun start(
        context: LaunchContext,
        permission: CapturePermission,
    ) {
        // Arguments are checked before any state changes, so a wrong product or grant type throws
        // without touching the flow.
        require(context.product == ProductId.OVERVIEW_CLIENT) {
            "Overview Client product runtime is required."
        }
        val grant = context.grant as? OverviewClientGrant
            ?: throw IllegalArgumentException("Overview Client product grant is required.")
        synchronized(lifecycleLock) {
            check(!released.get()) { "Overview Client feature has been released." }
            // Claims the session. A second start while one runs throws here, outside the try, so
            // the running session is not torn down.
            check(active.compareAndSet(false, true)) { "Overview Client is already active." }
            mutableState.value = OverviewClientState(
                phase = OverviewClientPhase.STARTING,
                statusMessage = "화면 공유를 시작하고 있습니다.",
                remoteInputAvailable = controller.isRemoteInputAvailable,
            )
        }
        // The lock is released between the claim and this block, so a concurrent stop can clear
        // active in between, and the checks below turn that into a failure.
        try {
            synchronized(lifecycleLock) {
                val subscription = grant.invalidationSource.subscribe(routeInvalidationListener)
                check(invalidationSubscription.compareAndSet(null, subscription)) {
                    "Overview Client invalidation listener is already active."
                }
                // A false result from runIfValid, or active being cleared meanwhile, is turned
                // into a failure by the check that follows.
                val bound = subscription.runIfValid {
                    check(active.get()) { "Overview Client route is no longer active." }
                    // The listener is installed before controller.start so that status callbacks
                    // raised during start are delivered.
                    controller.setListener(serviceListener)
                    check(active.get()) { "Overview Client route is no longer active." }
                    controller.start(
                        permission = permission,
                        grant = grant,
                    )
                }
                check(bound && active.get()) { "Overview Client route is no longer active." }
                mutableState.value = OverviewClientState(
                    phase = OverviewClientPhase.ACTIVE,
                    statusMessage = "PC 연결을 기다리고 있습니다.",
                    remoteInputAvailable = controller.isRemoteInputAvailable,
                )
            }
        } catch (failure: Throwable) {
            // Any failure, whether a check above or an exception from the subscription or
            // controller, tears everything down and reports START_FAILED_MESSAGE.
            synchronized(lifecycleLock) {
                active.set(false)
                clearInvalidationSubscription()
                controller.setListener(null)
                runCatching { controller.stop() }
                mutableState.value = OverviewClientState(
                    phase = OverviewClientPhase.FAILED,
                    statusMessage = START_FAILED_MESSAGE,
                    remoteInputAvailable = controller.isRemoteInputAvailable,
                )
            }
            // Rethrown so the caller sees the cause, after the FAILED state has already been
            // published.
            throw failure
        }
    }

    override suspend fun stop(reason: StopReason) {
        synchronized(lifecycleLock) {
            // Unlike the other teardown paths, stop always resets to the default state and lets an
            // exception from controller.stop propagate.
            val wasActive = active.getAndSet(false)
            clearInvalidationSubscription()
            controller.setListener(null)
            if (wasActive) controller.stop()
            mutableState.value = OverviewClientState()
        }
    }

    override fun release() {
        synchronized(lifecycleLock) {
            // A second release returns immediately.
            if (!released.compareAndSet(false, true)) return
            val wasActive = active.getAndSet(false)
            clearInvalidationSubscription()
            controller.setListener(null)
            if (wasActive) runCatching { controller.stop() }
            // controller.release runs even when no session was active.
            controller.release()
            mutableState.value = OverviewClientState()
        }
    }

    private fun clearInvalidationSubscription() {
        // getAndSet makes sure each subscription is closed at most once, even when several
        // teardown paths run.
        invalidationSubscription.getAndSet(null)?.close()
    }

    private companion object {
        const val START_FAILED_MESSAGE = "Overview Client를 시작하지 못했습니다."
        const val SERVICE_FAILED_MESSAGE = "Overview Client 연결이 종료되었습니다."
    }
}
