package com.dalratec.overmobile.desk

import android.content.Context
import android.view.Surface

import com.dalratec.overmobile.desk.internal.AndroidDeskWebRtcReceiver
import com.dalratec.overmobile.desk.internal.DeskAuthenticationException
import com.dalratec.overmobile.desk.internal.DeskDirectClient
import com.dalratec.overmobile.desk.internal.DeskHostState
import com.dalratec.overmobile.desk.internal.DeskVideoReceiver
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverDeskConnectionBroker
import com.dalratec.overmobile.runtime.OverDeskGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeInvalidationSubscription
import com.dalratec.overmobile.runtime.SharedNetworkPathSource
import com.dalratec.overmobile.runtime.StopReason
import com.dalratec.overmobile.runtime.requireValidOverDeskId

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs one OverDesk request at a time: asks the grant's broker for the PC's approval, opens the
 * direct session and its video, and mirrors both into `state`.
 */
class OverDeskFeatureImpl(context: Context) : OverDeskFeature {
    private val applicationContext = context.applicationContext
    private val mutableState = MutableStateFlow(OverDeskState())
    override val state: StateFlow<OverDeskState> = mutableState.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val released = AtomicBoolean(false)
    /**
     * Bumped by every start, stop and failure, so callbacks of an older session change nothing.
     */
    private var generation = 0L
    private var grant: OverDeskGrant? = null
    private var subscription: RuntimeInvalidationSubscription? = null
    private var session: Session? = null
    @Volatile private var surface: Surface? = null

    private class Session(val generation: Long) {
        // One consumer sends the events in order, each waiting for its ack.
        val inputs = Channel<DeskInput>(Channel.UNLIMITED)
        @Volatile var job: Job? = null
        @Volatile var recovery: Job? = null
        @Volatile var sharedNetwork: SharedNetworkPathSource? = null
        @Volatile var client: DeskDirectClient? = null
        @Volatile var receiver: DeskVideoReceiver? = null

        // Never called under the feature lock: closing the receiver waits for its worker, which
        // may be delivering a callback that needs the lock.
        fun close() {
            job?.cancel()
            recovery?.cancel()
            inputs.close()
            client?.close()
            receiver?.close()
        }
    }

    override suspend fun start(context: LaunchContext) {
        check(!released.get()) { "OverDesk feature has been released." }
        require(context.product == ProductId.OVERDESK_CONTROLLER) { "Unexpected product runtime." }
        val grant = context.grant as? OverDeskGrant
            ?: throw IllegalArgumentException("OverDesk product grant is required.")
        val ended = synchronized(lock) {
            generation += 1
            val started = generation
            subscription?.close()
            this.grant = grant
            mutableState.value = OverDeskState(phase = OverDeskPhase.READY)
            subscription = grant.invalidationSource.subscribe {
                fail(started, RuntimeAuthorizationException("OverDesk runtime was invalidated."))
            }
            session.also { session = null }
        }
        ended?.close()
    }

    override fun connect(deskId: String) {
        requireValidOverDeskId(deskId)
        synchronized(lock) {
            check(!released.get()) { "OverDesk feature has been released." }
            val grant = checkNotNull(grant) { "OverDesk runtime is not started." }
            check(mutableState.value.phase == OverDeskPhase.READY) { "OverDesk connection is already active." }
            val next = Session(generation).also { session = it }
            mutableState.value = OverDeskState(phase = OverDeskPhase.REQUESTING, deskId = deskId)
            next.job = scope.launch { run(next, grant.broker, deskId) }
        }
    }

    private suspend fun run(session: Session, broker: OverDeskConnectionBroker, deskId: String) {
        try {
            val approval = broker.request(deskId)
            if (!update(session) { it.copy(phase = OverDeskPhase.CONNECTING) }) return
            session.sharedNetwork = approval.sharedNetwork
            val receiver = openReceiver(session) ?: return
            val client = DeskDirectClient(clientListener(session)).also { session.client = it }
            if (!current(session)) return client.close()
            // The phone's own Desk ID tells the PC who is asking.
            val hostState = client.connect(approval, broker.deskId, receiver.createOffer())
            receiver.applyAnswer(hostState.mediaAnswerSdp)
            if (!update(session) { it.copy(phase = OverDeskPhase.CONNECTED) }) return
            for (input in session.inputs) {
                try {
                    client.sendInput(input)
                } catch (_: IOException) {
                    // The input channel reports its own state; an event it cannot take is dropped.
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(session.generation, error)
        }
    }

    /**
     * Builds a receiver on the current surface. With a shared network its address is set before
     * the offer, so the offer carries a shared video port.
     */
    private fun openReceiver(session: Session): DeskVideoReceiver? {
        val receiver = AndroidDeskWebRtcReceiver(applicationContext, videoListener(session))
        session.receiver = receiver
        if (!current(session)) return null.also { receiver.close() }
        receiver.attachSurface(surface)
        session.sharedNetwork?.let { receiver.setSharedAddress(it.localAddress()) }
        return receiver
    }

    private fun clientListener(session: Session) = object : DeskDirectClient.Listener {
        override fun onHostState(state: DeskHostState) {
            update(session) {
                it.copy(
                    remoteWidth = state.remoteWidth,
                    remoteHeight = state.remoteHeight,
                    inputAllowed = state.inputAllowed,
                )
            }
        }

        override fun onInputState(status: DeskInputStatus) {
            update(session) { it.copy(inputStatus = status) }
        }

        override fun onDisconnected(cause: Exception) = fail(session.generation, cause)
    }

    private fun videoListener(session: Session) = object : DeskVideoReceiver.Listener {
        override fun onConnected() {
            update(session) { it.copy(videoError = null) }
        }

        override fun onFrameSize(width: Int, height: Int) {
            update(session) { it.copy(videoWidth = width, videoHeight = height) }
        }

        // The control connection stays up; only the video is marked failed.
        override fun onFailure() {
            update(session) { it.copy(videoError = VIDEO_FAILED_MESSAGE) }
        }

        // The receiver has closed itself. On the shared network the video is offered again on a
        // fresh receiver over the same control connection.
        override fun onPathUnavailable() {
            session.recovery = scope.launch {
                try {
                    val client = checkNotNull(session.client)
                    checkNotNull(session.sharedNetwork)
                    val receiver = openReceiver(session) ?: return@launch
                    receiver.applyAnswer(client.restartSharedMedia(receiver.createOffer()))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    update(session) { it.copy(videoError = VIDEO_FAILED_MESSAGE) }
                }
            }
        }
    }

    override fun attachSurface(surface: Surface?) {
        if (released.get()) return
        this.surface = surface
        synchronized(lock) { session?.receiver }?.attachSurface(surface)
    }

    override fun send(input: DeskInput) {
        synchronized(lock) { session }?.inputs?.trySend(input)
    }

    override suspend fun stop(reason: StopReason) {
        val broker = detach()
        runCatching { broker?.cancel() }
    }

    override fun release() {
        if (!released.compareAndSet(false, true)) return
        val broker = detach()
        // Launched outside the scope's job, so cancelling the scope does not stop it.
        if (broker != null) scope.launch(NonCancellable) { runCatching { broker.cancel() } }
        scope.cancel()
    }

    private fun detach(): OverDeskConnectionBroker? {
        val (ended, broker) = synchronized(lock) {
            generation += 1
            subscription?.close()
            subscription = null
            mutableState.value = OverDeskState()
            (session to grant?.broker).also {
                session = null
                grant = null
            }
        }
        ended?.close()
        return broker
    }

    private fun current(session: Session): Boolean = synchronized(lock) { this.session === session }

    private fun update(session: Session, change: (OverDeskState) -> OverDeskState): Boolean = synchronized(lock) {
        if (this.session !== session || generation != session.generation) return false
        mutableState.update(change)
        true
    }

    /**
     * Ends the session with FAILED. An authorization refusal decides retry and message itself; a
     * PC that refuses the phone cannot be retried; a failed network path can.
     */
    private fun fail(failedGeneration: Long, error: Throwable) {
        val ended = synchronized(lock) {
            if (generation != failedGeneration) return
            generation += 1
            val current = mutableState.value
            val (retryAllowed, message) = when (error) {
                is RuntimeAuthorizationException -> error.retryable to error.message.takeIf { error.safeToDisplay }
                is DeskAuthenticationException -> false to "PC가 연결을 허용하지 않았습니다."
                else -> true to if (current.phase == OverDeskPhase.CONNECTED) {
                    "PC와의 연결이 끊어졌습니다."
                } else {
                    "PC에 연결하지 못했습니다."
                }
            }
            mutableState.value = current.copy(
                phase = OverDeskPhase.FAILED,
                inputStatus = DeskInputStatus.DISABLED,
                retryAllowed = retryAllowed,
                errorMessage = message,
            )
            session.also { session = null }
        }
        ended?.close()
    }

    private companion object {
        const val VIDEO_FAILED_MESSAGE = "PC 화면을 받지 못했습니다."
    }
}
