/*
 * Runs the receiving end of a receive-only WebRTC video session. It builds a peer connection with
 * one video transceiver limited to the H.264 codecs that DeskWebRtcOffer.isCommonH264 accepts. It
 * waits for ICE gathering to finish so the offer already holds its candidates, then applies the
 * remote answer and draws incoming frames onto a caller-supplied Surface through an EglRenderer.
 * Negotiation state is changed on one single-thread executor, which WebRTC callbacks and public
 * calls reach through dispatch or runOnWorkerAndWait. Calls go setSharedAddress (optional, before
 * the peer exists), createOffer, then applyAnswer. A failure, timeout or close sets the closed
 * flag once and tears everything down in disposeLocal.
 */
package com.dalratec.overmobile.desk.internal

import android.content.Context
import android.view.Surface

import com.dalratec.overmobile.runtime.ConnectionTrace

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

internal class AndroidDeskWebRtcReceiver(
    context: Context,
    private val listener: DeskVideoReceiver.Listener,
    diagnosticSink: (String) -> Unit = ConnectionTrace.LOGCAT,
) : DeskVideoReceiver {
    private val trace = ConnectionTrace(ConnectionTrace.Product.DESK, diagnosticSink)
    /**
     * The step being worked on: negotiation and fail() report failures against it, so it is
     * advanced before each WebRTC call that can fail.
     */
    private var step = ConnectionTrace.Step.DESK_MEDIA_INIT
    /**
     * Only the application context is kept; the Context passed to the constructor is not stored.
     */
    private val applicationContext = context.applicationContext
    /**
     * Set once, by compareAndSet in close, fail or pathUnavailable; only the caller that wins runs
     * disposeLocal.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Counted down in disposeLocal's finally block, so threads waiting in close or attachSurface
     * are released even if teardown throws.
     */
    private val closeCompleted = CountDownLatch(1)
    /**
     * Captured by the thread factory so methods can tell they are already on the worker, where
     * waiting on its queue or on closeCompleted would never end.
     */
    @Volatile
    private var workerThread: Thread? = null
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "OverDesk-WebRTC").also { thread -> workerThread = thread }
    }
    /**
     * Width and height packed into one long; the starting 0 makes the first frame with a positive
     * size always count as a change.
     */
    private val lastFrameSize = AtomicLong(0L)

    private var rootEgl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var remoteTrack: VideoTrack? = null
    /**
     * Volatile because videoSink reads it on the frame-delivery thread while disposeLocal clears
     * it on the worker.
     */
    @Volatile
    private var renderer: EglRenderer? = null
    private var surface: Surface? = null
    private var sharedAddress: String? = null
    private var offerResult: CompletableDeferred<DeskMediaOffer>? = null
    private var answerResult: CompletableDeferred<Unit>? = null
    /**
     * Set before the offer deferred completes, so a second call to finishOfferIfGathered does
     * nothing; it also gates applyAnswer.
     */
    private var offerPublished = false
    /**
     * localDescriptionSet and gatheringComplete can become true in either order, and
     * finishOfferIfGathered needs both.
     */
    private var localDescriptionSet = false
    private var gatheringComplete = false
    private var connectedNotified = false
    private var answerApplied = false

    override fun setSharedAddress(address: String) {
        // Runs on the caller's thread and throws IllegalStateException once createOffer has built
        // the peer, so the address must come first.
        check(peer == null)
        sharedAddress = address
    }

    override suspend fun createOffer(): DeskMediaOffer = negotiation {
        val result = CompletableDeferred<DeskMediaOffer>()
        // onDiscard fails the deferred right away when the receiver is already closed or the
        // executor rejects the task, so await does not hang until the timeout.
        val accepted = dispatch(onDiscard = {
            result.completeExceptionally(DeskWebRtcException())
        }) {
            // A repeated call fails its own deferred; the exception from await then reaches
            // negotiation, which closes the whole receiver.
            if (peer != null || offerResult != null) {
                result.completeExceptionally(DeskWebRtcException())
                return@dispatch
            }
            offerResult = result
            step = ConnectionTrace.Step.DESK_MEDIA_INIT
            trace.record(step, ConnectionTrace.Result.START)
            initializePeer()
            step = ConnectionTrace.Step.DESK_MEDIA_SDP_CREATE
            // Both WebRTC callbacks are posted back to the worker by descriptionObserver; a
            // description of the wrong type throws inside the worker task, and dispatch turns that
            // into fail().
            peer!!.createOffer(descriptionObserver(onCreated = { description ->
                if (description.type != SessionDescription.Type.OFFER) throw DeskWebRtcException()
                step = ConnectionTrace.Step.DESK_MEDIA_SDP_SET
                peer!!.setLocalDescription(
                    descriptionObserver(onSet = {
                        localDescriptionSet = true
                        finishOfferIfGathered()
                    }),
                    description,
                )
            }), MediaConstraints())
        }
        if (!accepted) throw DeskWebRtcException()
        result.await()
    }

    override suspend fun applyAnswer(sdp: String) {
        negotiation {
            // MAX_SDP_LENGTH is 1,048,576 characters. A blank or oversized answer throws inside
            // negotiation, which records it and closes the receiver.
            if (sdp.isBlank() || sdp.length > MAX_SDP_LENGTH) throw DeskWebRtcException()
            val result = CompletableDeferred<Unit>()
            val accepted = dispatch(onDiscard = {
                result.completeExceptionally(DeskWebRtcException())
            }) {
                // An answer is accepted only after the offer was published, and only once.
                if (!offerPublished || answerResult != null || answerApplied) {
                    result.completeExceptionally(DeskWebRtcException())
                    return@dispatch
                }
                answerResult = result
                step = ConnectionTrace.Step.DESK_MEDIA_ANSWER
                trace.record(step, ConnectionTrace.Result.START)
                // installRemoteTrack also runs on onTrack; calling it here covers the case where
                // the track was not yet present when onTrack arrived, and it does nothing if a
                // track is already installed.
                peer!!.setRemoteDescription(
                    descriptionObserver(onSet = {
                        answerApplied = true
                        installRemoteTrack()
                        result.complete(Unit)
                    }),
                    SessionDescription(SessionDescription.Type.ANSWER, sdp),
                )
            }
            if (!accepted) throw DeskWebRtcException()
            result.await()
        }
    }

    /**
     * Every outcome but success closes the receiver, and close blocks this thread until disposal
     * is done. The timeout clause must come before CancellationException, because
     * TimeoutCancellationException is one; outside cancellation is rethrown unchanged and is not
     * traced as a failure.
     */
    private suspend fun <T> negotiation(block: suspend () -> T): T = try {
        withTimeout(NEGOTIATION_TIMEOUT_MS) { block() }
    } catch (error: TimeoutCancellationException) {
        trace.record(step, ConnectionTrace.Result.FAILED, error = error)
        close(); throw DeskWebRtcException()
    } catch (error: CancellationException) {
        close(); throw error
    } catch (error: Exception) {
        trace.record(step, ConnectionTrace.Result.FAILED, error = error)
        close(); throw DeskWebRtcException()
    }

    private fun initializePeer() {
        // PeerConnectionFactory.initialize is process-wide, so the companion lock and flag make it
        // run once for all instances.
        synchronized(initializationLock) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                        .createInitializationOptions(),
                )
                initialized = true
            }
        }
        // One EglBase context is shared by the renderer and the decoder factory.
        val egl = EglBase.create().also { rootEgl = it }
        EglRenderer("OverDesk").also {
            renderer = it
            it.init(egl.eglBaseContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
            // 0 disables cropping frames to a layout aspect ratio.
            it.setLayoutAspectRatio(0f)
            // The error callback comes from the render thread and is posted to the worker as a
            // render failure.
            it.setErrorCallback {
                dispatch { fail(ConnectionTrace.Step.DESK_MEDIA_RENDER) }
            }
            // attachSurface may have stored a Surface before the renderer existed; it is bound
            // here.
            surface?.let(it::createEglSurface)
        }
        val createdFactory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options().apply { networkIgnoreMask = 0 })
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = createdFactory
        // With no ICE servers only local candidates are gathered, and GATHER_ONCE lets gathering
        // reach COMPLETE, which finishOfferIfGathered waits for.
        val configuration = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        // A null peer throws on the worker, which dispatch turns into fail().
        val createdPeer = createdFactory.createPeerConnection(configuration, observer)
            ?: throw DeskWebRtcException()
        peer = createdPeer
        val transceiver = createdPeer.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
        val h264 = createdFactory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            .codecs
            .filter { codec -> DeskWebRtcOffer.isCommonH264(codec.name, codec.clockRate, codec.parameters) }
        // If no codec matches or the transceiver rejects the list, the offer is never made.
        if (h264.isEmpty() || !transceiver.setCodecPreferences(h264).isSuccess) {
            throw DeskWebRtcException()
        }
    }

    /**
     * One observer serves either a create or a set; the unused callback defaults to a no-op. The
     * failure strings are dropped and only the step is traced.
     */
    private fun descriptionObserver(
        onCreated: (SessionDescription) -> Unit = {},
        onSet: () -> Unit = {},
    ) = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {
            dispatch { onCreated(description) }
        }

        override fun onSetSuccess() {
            dispatch { onSet() }
        }

        override fun onCreateFailure(error: String) {
            dispatch { fail(ConnectionTrace.Step.DESK_MEDIA_SDP_CREATE) }
        }

        override fun onSetFailure(error: String) {
            dispatch { fail(ConnectionTrace.Step.DESK_MEDIA_SDP_SET) }
        }
    }

    /**
     * WebRTC calls these on its own threads; each one posts its work to the worker. onIceCandidate
     * is ignored because the offer waits for complete gathering instead.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {
            dispatch { trace.record(ConnectionTrace.Step.DESK_MEDIA_CONNECTION, ConnectionTrace.Result.UPDATE, state = state) }
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            dispatch {
                trace.record(ConnectionTrace.Step.DESK_MEDIA_ICE, ConnectionTrace.Result.UPDATE, state = state)
                // ICE failure goes to pathUnavailable, not fail, so the listener is told
                // onPathUnavailable.
                if (state == PeerConnection.IceConnectionState.FAILED) pathUnavailable()
            }
        }
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            dispatch {
                trace.record(ConnectionTrace.Step.DESK_MEDIA_CONNECTION, ConnectionTrace.Result.UPDATE, state = state)
                when (state) {
                    // CONNECTED can be reported again after a drop, but the listener hears it only
                    // once.
                    PeerConnection.PeerConnectionState.CONNECTED -> if (!connectedNotified) {
                        connectedNotified = true
                        listener.onConnected()
                    }
                    PeerConnection.PeerConnectionState.FAILED -> pathUnavailable()
                    PeerConnection.PeerConnectionState.CLOSED -> fail(ConnectionTrace.Step.DESK_MEDIA_CONNECTION)
                    else -> Unit
                }
            }
        }
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            dispatch {
                trace.record(ConnectionTrace.Step.DESK_MEDIA_OFFER, ConnectionTrace.Result.UPDATE, state = state)
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    gatheringComplete = true
                    finishOfferIfGathered()
                }
            }
        }
        // A data channel is treated as a failure.
        override fun onDataChannel(channel: DataChannel) {
            dispatch { fail(ConnectionTrace.Step.DESK_MEDIA_TRACK) }
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            dispatch { installRemoteTrack() }
        }
        override fun onIceCandidate(candidate: IceCandidate) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private fun finishOfferIfGathered() {
        // The flag check at the top stops the offer from being published twice.
        if (!localDescriptionSet || offerPublished) return
        val currentPeer = peer ?: throw DeskWebRtcException()
        // Either the COMPLETE event or the peer's current state is enough. For example, if
        // setLocalDescription succeeds while gathering is still running, this returns, and the
        // later COMPLETE event calls again and publishes.
        if (!gatheringComplete &&
            currentPeer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE
        ) return
        val local = currentPeer.localDescription ?: throw DeskWebRtcException()
        if (local.type != SessionDescription.Type.OFFER) throw DeskWebRtcException()
        val localSdp = local.description
        // Unlike the shared-address lookup below, a failure here is not caught and fails the
        // receiver through dispatch.
        val mediaPort = DeskWebRtcOffer.videoUdpPort(localSdp)
        offerPublished = true
        trace.record(ConnectionTrace.Step.DESK_MEDIA_OFFER, ConnectionTrace.Result.OK)
        // The port for the shared address is optional; a failed lookup leaves
        // it null and never blocks the offer.
        val sharedMediaPort = sharedAddress?.let { address ->
            runCatching { DeskWebRtcOffer.videoUdpPort(localSdp, address) }.getOrNull()
        }
        offerResult?.complete(DeskMediaOffer(localSdp, mediaPort, sharedMediaPort))
    }

    private fun installRemoteTrack() {
        // Called from both onTrack and the answer callback; it returns early once a track is
        // installed.
        if (remoteTrack != null) return
        val tracks = peer?.receivers.orEmpty().mapNotNull { receiver ->
            receiver.track() as? VideoTrack
        }
        // More than one video receiver track fails the receiver; none returns and waits for a
        // later call.
        if (tracks.size > 1) throw DeskWebRtcException()
        val track = tracks.singleOrNull() ?: return
        remoteTrack = track
        trace.record(ConnectionTrace.Step.DESK_MEDIA_TRACK, ConnectionTrace.Result.OK)
        track.addSink(videoSink)
    }

    /**
     * Runs on the WebRTC frame-delivery thread, not the worker. For 1920x1080 the packed value is
     * 0x0000078000000438. Only a change in size is dispatched, so DESK_MEDIA_FIRST_FRAME is traced
     * on every resize. A frame with a zero or negative side skips getAndSet and keeps the stored
     * size.
     */
    private val videoSink = VideoSink { frame ->
        if (!closed.get()) {
            val width = frame.rotatedWidth
            val height = frame.rotatedHeight
            val reported = (width.toLong() shl 32) or height.toLong().and(0xffff_ffffL)
            if (width > 0 && height > 0 && lastFrameSize.getAndSet(reported) != reported) {
                dispatch {
                    trace.record(ConnectionTrace.Step.DESK_MEDIA_FIRST_FRAME, ConnectionTrace.Result.OK)
                    listener.onFrameSize(width, height)
                }
            }
            // Frames are still passed on whatever their size; after disposal the renderer is null
            // and they are dropped.
            renderer?.onFrame(frame)
        }
    }

    override fun attachSurface(surface: Surface?) {
        // On the worker (a listener callback during disposal) the wait would never end.
        if (closed.get()) { if (Thread.currentThread() !== workerThread) awaitUninterrupted(closeCompleted); return }
        // Swaps the surface on the worker and blocks the caller until it is done.
        runOnWorkerAndWait {
            if (!closed.get() && this.surface !== surface) {
                val activeRenderer = renderer
                if (activeRenderer != null && this.surface != null) {
                    // releaseEglSurface finishes on the render thread, so the latch makes the old
                    // EGL surface go away before a new one is created or the call returns.
                    val released = CountDownLatch(1)
                    activeRenderer.releaseEglSurface(released::countDown)
                    awaitUninterrupted(released)
                }
                // Before createOffer there is no renderer; the Surface is only stored, and
                // initializePeer binds it.
                this.surface = surface
                if (surface != null) activeRenderer?.createEglSurface(surface)
            }
        }
        // If the receiver closed during the swap, the caller also waits for teardown to finish.
        if (closed.get() && Thread.currentThread() !== workerThread) {
            awaitUninterrupted(closeCompleted)
        }
    }

    override fun close() {
        // The first caller disposes on the worker and waits. Later callers off the worker wait for
        // that disposal, and a call on the worker returns at once.
        if (closed.compareAndSet(false, true)) runOnWorkerAndWait(::disposeLocal)
        else if (Thread.currentThread() !== workerThread) awaitUninterrupted(closeCompleted)
    }

    /**
     * Awaiting coroutines are woken by failing their deferreds. Each release is wrapped in
     * runCatching so one failure does not skip the rest. The sink is removed before the peer is
     * disposed, and the renderer is released before the factory and the EglBase.
     */
    private fun disposeLocal() {
        try {
            offerResult?.completeExceptionally(DeskWebRtcException())
            answerResult?.completeExceptionally(DeskWebRtcException())
            runCatching { remoteTrack?.removeSink(videoSink) }
            remoteTrack = null
            runCatching { peer?.dispose() }; peer = null
            val activeRenderer = renderer
            renderer = null
            runCatching { activeRenderer?.release() }
            runCatching { factory?.dispose() }; factory = null
            runCatching { rootEgl?.release() }; rootEgl = null
            surface = null
        } finally { worker.shutdown(); closeCompleted.countDown() }
    }

    /**
     * Runs on the worker. It traces, disposes, then notifies the listener, whose exceptions are
     * swallowed.
     */
    private fun fail(
        at: ConnectionTrace.Step = step,
        error: Throwable? = null,
    ) {
        if (closed.compareAndSet(false, true)) {
            trace.record(at, ConnectionTrace.Result.FAILED, error)
            disposeLocal()
            runCatching { listener.onFailure() }
        }
    }

    /**
     * Unlike fail, it tells the listener before disposing.
     */
    private fun pathUnavailable() {
        if (closed.compareAndSet(false, true)) {
            trace.record(ConnectionTrace.Step.DESK_MEDIA_ICE, ConnectionTrace.Result.FAILED)
            runCatching { listener.onPathUnavailable() }
            disposeLocal()
        }
    }

    /**
     * Returns whether the task was queued. onDiscard runs at once if already closed, on rejection,
     * or when a queued task is dequeued after close. LinkageError is caught next to Exception, so
     * an error such as UnsatisfiedLinkError also becomes fail().
     */
    private fun dispatch(onDiscard: () -> Unit = {}, action: () -> Unit): Boolean {
        if (closed.get()) { onDiscard(); return false }
        return try {
            // Each task rechecks closed after dequeueing it and runs onDiscard
            // instead of the action once the receiver is closed.
            worker.execute {
                if (!closed.get()) {
                    try { action() } catch (e: Exception) { fail(error = e) } catch (e: LinkageError) { fail(error = e) }
                } else onDiscard()
            }
            true
        } catch (_: RejectedExecutionException) { onDiscard(); false }
    }

    private fun runOnWorkerAndWait(action: () -> Unit) {
        // Runs inline on the worker, because queueing and waiting there would block forever.
        if (Thread.currentThread() === workerThread) { action(); return }
        val done = CountDownLatch(1)
        try {
            worker.execute {
                try { action() } catch (e: Exception) { fail(error = e) } finally { done.countDown() }
            }
        } catch (_: RejectedExecutionException) { awaitUninterrupted(closeCompleted); return }
        awaitUninterrupted(done)
    }

    private companion object {
        const val MAX_SDP_LENGTH = 1 shl 20
        /**
         * The 20-second limit covers all of createOffer, including ICE gathering, and all of
         * applyAnswer.
         */
        const val NEGOTIATION_TIMEOUT_MS = 20_000L

        private val initializationLock = Any()
        /**
         * Shared by every instance in the process and read only under initializationLock.
         */
        private var initialized = false

        // Waits for the latch and restores the interrupt flag afterwards.
        fun awaitUninterrupted(latch: CountDownLatch) {
            var interrupted = false
            while (true) {
                // An interrupt does not end the wait, so teardown waits cannot be cut short.
                try { latch.await(); break } catch (_: InterruptedException) { interrupted = true }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
