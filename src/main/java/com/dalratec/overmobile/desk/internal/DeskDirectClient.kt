/*
 * Connects to a desk host over an encrypted control socket and then opens a separate input
 * channel. Direct mode tries LAN candidates and then the public endpoint; if none connects, or the
 * mode is not direct, each shared network stage is tried in turn. After a successful connect, a
 * background reader handles host messages, answers heartbeats and completes pending media-switch
 * receipts. All shared state lives in atomics that a one-way terminal flag guards. The first
 * failure or close tears everything down once and notifies the listener once. connect may be
 * called only once, and sendInput and switchSharedMedia work only after it has returned a host
 * state.
 */
package com.dalratec.overmobile.desk.internal

import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.desk.DeskInputStatus
import com.dalratec.overmobile.runtime.ConnectionTrace
import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.SharedNetworkChannel
import com.dalratec.overmobile.runtime.SharedNetworkPath
import com.dalratec.overmobile.runtime.SharedNetworkStage
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * The now clock is used for every authorization and shared-permission expiry check; input
 * timestamps use the system clock instead.
 */
internal class DeskDirectClient(
    private val listener: Listener,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    diagnosticSink: (String) -> Unit = ConnectionTrace.LOGCAT,
    private val now: () -> Instant = HouseServerTime::now,
) : DeskDirectConnection {
    /**
     * Callbacks run on background threads of scope; onDisconnected is delivered at most once
     * because fail only proceeds when it wins terminate.
     */
    interface Listener {
        fun onHostState(state: DeskHostState)
        fun onInputState(status: DeskInputStatus)
        fun onDisconnected(cause: Exception)
    }

    /**
     * SupervisorJob keeps one failing child (reader, watchdog or an IO job) from cancelling its
     * siblings; terminate cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * One-way flag set only by terminate; requireOpen and most callbacks check it.
     */
    private val terminal = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * Every raw socket this client opens is kept here so terminate can close sockets that are
     * still connecting or reading and unblock them.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * control, inputChannel and state are published only at the end of a successful
     * connectCandidate and cleared by terminate.
     */
    private val control = AtomicReference<DeskNoiseSocket?>(null)
    private val inputChannel = AtomicReference<DeskInputChannel?>(null)
    private val state = AtomicReference<DeskHostState?>(null)
    /**
     * One counter serves both input event ids and media-switch sequences, so a sequence never
     * repeats within the client.
     */
    private val eventIds = AtomicLong(0)
    /**
     * Derived from the approval in connectBlocking before any candidate is tried, then reused for
     * every later protocol message.
     */
    private var sessionId = ""
    private var sessionToken = ""
    /**
     * Pending switchSharedMedia requests keyed by sequence; readControl completes them on acks and
     * terminate fails them.
     */
    private val mediaReceipts = ConcurrentHashMap<Long, CompletableDeferred<JSONObject>>()

    /**
     * Set while a shared stage is being tried and kept after a shared connect; the permission
     * checks and the watchdog read it.
     */
    @Volatile private var sharedPath: SharedNetworkPath? = null
    private val trace = ConnectionTrace(ConnectionTrace.Product.DESK, diagnosticSink)
    /**
     * Last step reached; it decides whether an IOException may move on to the next candidate, and
     * it is the step fail reports by default.
     */
    private var connectStep = ConnectionTrace.Step.DESK_DIRECT_CONNECT
    private var facts = ConnectionTrace.Facts()

    /**
     * Runs the blocking connect on scope; any failure terminates the client before being rethrown,
     * and cancelling the caller closes the client.
     */
    override suspend fun connect(
        approval: OverDeskApprovedConnection,
        controllerCode: String,
        mediaOffer: DeskMediaOffer,
    ): DeskHostState {
        // A second call throws even if the first one failed, so a new client is needed to retry.
        check(started.compareAndSet(false, true)) { "Desk client can only connect once." }
        return cancellableIo {
            try {
                connectBlocking(approval, controllerCode, mediaOffer)
            } catch (error: Exception) {
                fail(error)
                throw error
            }
        }
    }

    private fun connectBlocking(
        approval: OverDeskApprovedConnection,
        controllerCode: String,
        offer: DeskMediaOffer,
    ): DeskHostState {
        requireOpen()
        if (approval.approvalMode != "interactive") {
            throw DeskAuthenticationException("Unattended Desk access is not supported.")
        }
        // Remaining authorization window; for example, an expiry 5 s from now gives 5000, so the
        // deadline below is min(20000, 5000) = 5000 ms.
        val authorizationMillis = Duration.between(now(), approval.endpointExpiresAt).toMillis()
        if (authorizationMillis <= 0L) {
            throw DeskAuthenticationException("Desk endpoint authorization has expired.")
        }
        // One absolute deadline is shared by every direct candidate, so later candidates get
        // whatever time is left.
        val deadline = DeskNoiseSocket.deadlineAfter(minOf(20_000L, authorizationMillis))
        val controlPsk = DeskDirectProtocol.controlPsk(approval.connectionAuth.value)
        sessionId = DeskDirectProtocol.sessionId(approval.requestId)
        sessionToken = DeskDirectProtocol.sessionToken(sessionId, approval.connectionAuth.value)
        return try {
            // LAN candidates come first in policy order and the public endpoint last; outside
            // direct mode the list is empty and only the shared network is tried.
            val directCandidates = if (approval.endpointMode == "direct") {
                DeskLanPolicy.candidates(approval.lanCandidates)
                    .map { endpoint -> endpoint to "lan" } + (approval.endpoint to "public")
            } else {
                emptyList()
            }
            for ((endpoint, path) in directCandidates) {
                requireOpen()
                // Checked again per candidate because earlier attempts use up time.
                if (!approval.endpointExpiresAt.isAfter(now())) {
                    throw DeskAuthenticationException("Desk endpoint authorization has expired.")
                }
                try {
                    return connectCandidate(endpoint, path, controlPsk, controllerCode, offer, deadline)
                } catch (error: DeskAuthenticationException) {
                    throw error
                } catch (error: DeskProtocolException) {
                    throw error
                } catch (error: IOException) {
                    // Only a failed TCP connect moves on to the next candidate.
                    if (connectStep != ConnectionTrace.Step.DESK_DIRECT_TCP || terminal.get()) throw error
                }
            }
            // Reached when the direct candidates are exhausted or were never tried.
            val sharedNetwork = approval.sharedNetwork ?: throw IOException("Desk shared network is unavailable.")
            val sharedMediaPort = offer.sharedMediaPort ?: throw IOException("Desk VPN video candidate is unavailable.")
            // Stages are tried in enum declaration order; an IOException while opening a stage
            // skips to the next one, while an authorization failure aborts. The trailing lambda
            // returns false once the client has terminated.
            for (stage in SharedNetworkStage.entries) {
                requireOpen()
                if (!approval.endpointExpiresAt.isAfter(now())) {
                    throw DeskAuthenticationException("Desk endpoint authorization has expired.")
                }
                val shared = try {
                    sharedNetwork.open(
                        stage,
                        listOf(SharedNetworkChannel("media", "udp", sharedMediaPort)),
                    ) { !terminal.get() }
                } catch (error: RuntimeAuthorizationException) {
                    throw error
                } catch (error: IOException) {
                    continue
                }
                // Published before connecting so connectSocket and requireSharedPermission can
                // check its validity.
                sharedPath = shared
                try {
                    // require throws IllegalArgumentException, which the IOException handler below
                    // does not catch, so a stage without a TCP input channel aborts instead of
                    // moving on.
                    require(shared.channels.any { it.name == "input" && it.protocol == "tcp" })
                    // Each stage gets a fresh deadline of at least 1 ms; with 8 s of authorization
                    // left it is 8000 ms.
                    val sharedDeadline = DeskNoiseSocket.deadlineAfter(
                        minOf(20_000L, Duration.between(now(), approval.endpointExpiresAt).toMillis().coerceAtLeast(1L)),
                    )
                    return connectCandidate(
                        endpoint = shared.endpoint("control", "tcp"),
                        path = "shared",
                        controlPsk = controlPsk,
                        controllerCode = controllerCode,
                        offer = offer.copy(sharedMediaPort = sharedMediaPort),
                        deadline = sharedDeadline,
                    )
                } catch (error: IOException) {
                    // Closed and cleared before the next stage or the rethrow, so a stale path is
                    // never checked.
                    shared.close()
                    sharedPath = null
                    if (connectStep != ConnectionTrace.Step.DESK_DIRECT_TCP || terminal.get()) throw error
                }
            }
            throw IOException("Desk connection candidates were exhausted.")
        } finally {
            // The derived key is zeroed on every exit, success included.
            controlPsk.fill(0)
        }
    }

    /**
     * Advances connectStep through TCP, handshake, hello, first read and parse, so a failure
     * reports where it stopped. It creates the input channel and publishes everything only at the
     * end. A fresh random 32-byte token goes into the hello and seeds the input key.
     */
    private fun connectCandidate(
        endpoint: GatewayEndpoint,
        path: String,
        controlPsk: ByteArray,
        controllerCode: String,
        offer: DeskMediaOffer,
        deadline: Long,
    ): DeskHostState {
        val candidateSessionToken = ByteArray(32).also(SecureRandom()::nextBytes)
        var rawControl: Socket? = null
        var secureControl: DeskNoiseSocket? = null
        var input: DeskInputChannel? = null
        try {
            facts = facts.copy(mainPort = endpoint.port, lan = path == "lan")
            connectStep = ConnectionTrace.Step.DESK_DIRECT_TCP
            trace.record(connectStep, ConnectionTrace.Result.START, facts = facts)
            rawControl = connectSocket(endpoint, path, "control", deadline)
            connectStep = ConnectionTrace.Step.DESK_DIRECT_NOISE
            trace.record(connectStep, ConnectionTrace.Result.START, facts = facts)
            // On the shared path, permission is rechecked before each stage of the handshake.
            requireSharedPermission(path)
            secureControl = DeskNoiseSocket.handshake(rawControl, controlPsk, deadline)
            connectStep = ConnectionTrace.Step.DESK_HELLO_SEND
            requireSharedPermission(path)
            secureControl.send(
                DeskDirectProtocol.hello(
                    sessionId,
                    controllerCode,
                    offer,
                    candidateSessionToken,
                    path,
                    UUID.randomUUID().toString(),
                ),
                deadline,
            )
            connectStep = ConnectionTrace.Step.DESK_HOST_STATE_READ
            // The host's first line must be its host state; end of stream here means it closed
            // before approving.
            val firstCommand = secureControl.readLine(deadline) ?: throw EOFException("Desk host closed before approval.")
            connectStep = ConnectionTrace.Step.DESK_HOST_STATE_PARSE
            val hostState = DeskDirectProtocol.hostState(DeskDirectProtocol.parse(firstCommand), path)
            // The input socket goes to the control endpoint's host on the port from host state;
            // register adds it to sockets before it connects.
            input = DeskInputChannel(
                scope = scope,
                connect = { port, psk, channelDeadline, register ->
                    requireOpen()
                    requireSharedPermission(path)
                    if (path == "shared") {
                        // On the shared path, only the shared input endpoint's port is accepted.
                        val shared = checkNotNull(sharedPath)
                        if (port != shared.endpoint("input", "tcp").port) {
                            throw DeskAuthenticationException("Desk input port is outside its shared permission.")
                        }
                    }
                    val raw = connectSocket(GatewayEndpoint(endpoint.host, port), path, "input", channelDeadline, register)
                    requireSharedPermission(path)
                    DeskNoiseSocket.handshake(raw, psk, channelDeadline)
                },
                encode = { event, eventId ->
                    DeskDirectProtocol.input(
                        event,
                        eventId,
                        System.currentTimeMillis() * 1_000_000L,
                        sessionId,
                        sessionToken,
                    )
                },
                nextId = { eventIds.incrementAndGet() },
                changed = { status -> if (!terminal.get()) listener.onInputState(status) },
            )
            // Derived from the candidate token; zeroed after start whether or not start succeeds.
            val inputPsk = DeskDirectProtocol.inputPsk(candidateSessionToken)
            try {
                input.start(hostState.inputPort, inputPsk)
            } finally {
                inputPsk.fill(0)
            }
            requireOpen()
            DeskNoiseSocket.remainingMillis(deadline)
            control.set(secureControl)
            inputChannel.set(input)
            state.set(hostState)
            // terminate may have run just before the three sets above and found nothing to close;
            // this recheck closes what was just published so nothing leaks.
            if (terminal.get()) {
                control.getAndSet(null)?.close()
                inputChannel.getAndSet(null)?.close()
                state.set(null)
                throw IOException("Desk connection was cancelled.")
            }
            trace.record(ConnectionTrace.Step.DESK_DIRECT_CONNECTED, ConnectionTrace.Result.OK, facts = facts)
            // The reader starts only after publication, so its host-state updates land on the
            // stored state.
            scope.launch { readControl(secureControl, path) }
            if (path == "shared") {
                // Drops the connection once the shared permission lapses.
                scope.launch {
                    while (!terminal.get()) {
                        // Polled every 500 ms, so a lapse is noticed within about half a second.
                        delay(500)
                        val expiry = sharedPath?.validity?.endpointExpiresAt()
                        if (expiry == null || !expiry.isAfter(now())) {
                            fail(IOException("Desk shared permission ended."))
                            return@launch
                        }
                    }
                }
            }
            // The reader is already running, so its own onHostState calls may follow this one.
            listener.onHostState(hostState)
            return hostState
        } catch (error: Exception) {
            // Logged as UPDATE rather than FAILED because the caller may still try another
            // candidate; fail records the final result. Partial resources are closed here.
            trace.record(connectStep, ConnectionTrace.Result.UPDATE, error, facts = facts)
            secureControl?.close()
            input?.close()
            rawControl?.let { raw ->
                sockets.remove(raw)
                runCatching { raw.close() }
            }
            throw error
        } finally {
            // The random token is zeroed on success too; only the derived input key leaves this
            // method.
            candidateSessionToken.fill(0)
        }
    }

    /**
     * Does nothing off the shared path; on it, a missing path or an expiry not strictly after now
     * counts as expired.
     */
    private fun requireSharedPermission(path: String) {
        if (path == "shared") {
            if (sharedPath?.validity?.endpointExpiresAt()?.isAfter(now()) != true) {
                throw DeskAuthenticationException("Desk shared permission expired.")
            }
        }
    }

    /**
     * The socket is tracked before connecting so a concurrent terminate can abort the connect;
     * already closed entries are pruned first.
     */
    private fun connectSocket(
        endpoint: GatewayEndpoint,
        path: String,
        channel: String,
        deadline: Long,
        register: (Socket) -> Unit = {},
    ): Socket {
        val address = DeskLanPolicy.address(endpoint.host)
        val socket = Socket()
        sockets.removeIf { it.isClosed }
        sockets.add(socket)
        return try {
            register(socket)
            requireOpen()
            socket.tcpNoDelay = true
            socket.keepAlive = true
            // Shared sockets are bound through the shared path for their channel name before they
            // connect.
            if (path == "shared") {
                val shared = checkNotNull(sharedPath)
                if (!shared.validity.endpointExpiresAt().isAfter(now())) {
                    throw IOException("Shared permission expired.")
                }
                shared.bindTcp(socket, channel)
            }
            // The connect timeout is capped at 2.5 s per attempt; 10 s remaining gives 2500 and
            // 800 ms remaining gives 800.
            socket.connect(InetSocketAddress(address, endpoint.port), minOf(2_500, DeskNoiseSocket.remainingMillis(deadline)))
            requireOpen()
            // Checked after connecting because it needs the local address actually chosen.
            if (path == "lan" && !DeskLanPolicy.onLink(endpoint.host, localAddress = socket.localAddress)) {
                throw DeskProtocolException("Desk LAN endpoint is not on the selected local interface.")
            }
            socket
        } catch (error: Exception) {
            // Any failure untracks and closes the socket before rethrowing.
            sockets.remove(socket)
            runCatching { socket.close() }
            throw error
        }
    }

    /**
     * Fails with DeskInputUnavailableException until connect has published the input channel, and
     * again after close.
     */
    override suspend fun sendInput(input: DeskInput): DeskInputAck = cancellableIo {
        requireOpen()
        val channel = inputChannel.get() ?: throw DeskInputUnavailableException()
        channel.send(input)
    }

    override fun resetInput() {
        inputChannel.get()?.reset()
    }

    /**
     * Points the shared path's local media channel at the new port, then asks the host to switch
     * using that path's use id.
     */
    override suspend fun restartSharedMedia(offer: DeskMediaOffer): String {
        requireOpen()
        val shared = sharedPath ?: throw IOException("Desk shared control path is unavailable.")
        val port = offer.sharedMediaPort ?: throw IOException("Desk shared video port is unavailable.")
        if (!shared.validity.endpointExpiresAt().isAfter(now())) {
            throw DeskAuthenticationException("Desk shared permission expired.")
        }
        shared.updateLocalChannels(listOf(SharedNetworkChannel("media", "udp", port)))
        return switchSharedMedia(shared.useId, offer.copy(sharedMediaPort = port))
    }

    /**
     * The promise is registered before sending so an acknowledgement that arrives at once is not
     * lost.
     */
    override suspend fun switchSharedMedia(useId: String, offer: DeskMediaOffer): String {
        requireOpen()
        val sequence = eventIds.incrementAndGet()
        val promise = CompletableDeferred<JSONObject>()
        // Fresh counter values are never already present, so this only guards the map's
        // consistency.
        check(mediaReceipts.putIfAbsent(sequence, promise) == null)
        try {
            cancellableIo {
                requireOpen()
                val channel = control.get() ?: throw IOException("Desk control connection is unavailable.")
                channel.send(
                    DeskDirectProtocol.switchSharedMedia(sequence, sessionId, sessionToken, useId, offer),
                    DeskNoiseSocket.deadlineAfter(2_000),
                )
            }
            val acknowledgement = try {
                // Waits up to 15 s for readControl to deliver the ack; a timeout becomes a
                // SocketTimeoutException so callers see an IOException.
                withTimeout(15_000) { promise.await() }
            } catch (error: TimeoutCancellationException) {
                throw SocketTimeoutException("Desk media receipt deadline expired.")
            }
            requireOpen()
            return DeskDirectProtocol.sharedMediaAnswer(acknowledgement, sequence)
        } finally {
            // Removes only this promise, leaving any other entry under the key untouched.
            mediaReceipts.remove(sequence, promise)
        }
    }

    /**
     * Loops reading one line at a time, each with its own 50 s deadline, and dispatches on kind.
     * readStep tracks where a failure happened; any exception while still open fails the whole
     * client.
     */
    private fun readControl(channel: DeskNoiseSocket, path: String) {
        var readStep = ConnectionTrace.Step.DESK_CONTROL_READ
        try {
            while (!terminal.get()) {
                readStep = ConnectionTrace.Step.DESK_CONTROL_READ
                val rawMessage = channel.readLine(DeskNoiseSocket.deadlineAfter(50_000))
                    ?: throw EOFException("Desk host disconnected.")
                readStep = ConnectionTrace.Step.DESK_CONTROL_PARSE
                val message = DeskDirectProtocol.parse(rawMessage)
                when (message.optString("kind")) {
                    "direct_host_state" -> {
                        val hostState = DeskDirectProtocol.hostState(message, path)
                        state.set(hostState)
                        inputChannel.get()?.permission(hostState.inputPort)
                        if (!terminal.get()) listener.onHostState(hostState)
                    }
                    "direct_clipboard_chunk", "direct_clipboard_ack", "direct_chat_message" -> Unit
                    "direct_command_ack" -> {
                        val requestId = message.opt("request_id")
                        // Only integral JSON numbers are accepted; a value such as 3.0 or "3" is a
                        // protocol error.
                        if (requestId !is Int && requestId !is Long) {
                            throw DeskProtocolException("Desk command receipt id is invalid.")
                        }
                        val sequence = (requestId as Number).toLong()
                        // Acks with no pending request, such as late ones after a timeout, are
                        // ignored.
                        mediaReceipts[sequence]?.complete(message)
                    }
                    "direct_heartbeat_ping" -> {
                        readStep = ConnectionTrace.Step.DESK_PONG_SEND
                        channel.send(DeskDirectProtocol.pong(message), DeskNoiseSocket.deadlineAfter(2_000))
                    }
                    "direct_connection_rejected" -> throw DeskAuthenticationException("Desk host revoked the connection.")
                    else -> throw DeskProtocolException("Desk control message is unsupported.")
                }
            }
        } catch (exception: Exception) {
            // Errors after termination come from the teardown itself and are not reported again.
            if (!terminal.get()) fail(exception, readStep)
        }
    }

    /**
     * Runs a blocking action on scope and resumes the caller with its result or exception.
     * Cancelling the caller closes the whole client, not just this call.
     */
    private suspend fun <T> cancellableIo(action: () -> T): T = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { close() }
        // Fails immediately when already closed, without starting a job.
        if (terminal.get()) {
            continuation.resumeWithException(IOException("Desk connection is closed."))
            return@suspendCancellableCoroutine
        }
        scope.launch {
            val result = runCatching(action)
            // The continuation may already be cancelled, so it is resumed only while it is still
            // active.
            if (continuation.isActive) continuation.resumeWith(result)
        }.invokeOnCompletion { throwable ->
            if (throwable != null && continuation.isActive) continuation.cancel(throwable)
        }
    }

    private fun requireOpen() {
        if (terminal.get()) throw IOException("Desk connection is closed.")
    }

    /**
     * Only the caller that wins terminate records the failure and notifies; exceptions thrown by
     * the listener are swallowed.
     */
    private fun fail(error: Exception, step: ConnectionTrace.Step = connectStep) {
        if (!terminate()) return
        trace.record(step, ConnectionTrace.Result.FAILED, error, facts)
        runCatching { listener.onDisconnected(error) }
    }

    /**
     * Idempotent; the stop is recorded only when this call did the teardown.
     */
    override fun close() {
        if (terminate()) trace.record(ConnectionTrace.Step.DESK_LOCAL_STOP, ConnectionTrace.Result.STOPPED)
    }

    /**
     * Returns true only for the first caller. Sockets close first to unblock threads stuck in
     * connect or read, then the channels close, pending receipts fail, the shared path closes and
     * the scope is cancelled.
     */
    private fun terminate(): Boolean {
        if (!terminal.compareAndSet(false, true)) return false
        sockets.forEach { socket -> runCatching { socket.close() } }
        sockets.clear()
        control.getAndSet(null)?.close()
        inputChannel.getAndSet(null)?.close()
        state.set(null)
        mediaReceipts.values.forEach { it.completeExceptionally(IOException("Desk connection ended.")) }
        mediaReceipts.clear()
        sharedPath?.close()
        sharedPath = null
        scope.cancel()
        return true
    }
}
