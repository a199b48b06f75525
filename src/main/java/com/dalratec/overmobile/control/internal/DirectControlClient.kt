/*
 * Keeps direct, authenticated connections to a set of remote PCs and reports their frames, input
 * state, settings and availability to a listener. start subscribes to invalidation, catalog and
 * route updates. reconcile turns each published route into a Peer, closes peers whose route object
 * is gone and connects new ones on the io pool. Each Peer runs a main channel, which carries
 * frames and events and is read on the thread that ran connect, and an input channel, which
 * carries input acknowledgements and is read on another io thread. Every listener call goes
 * through the callbacks executor and is dropped once the epoch captured when it was posted has
 * changed, so stop, which bumps the epoch, silences in-flight work. Shared client state is guarded
 * by lock, and each Peer keeps its settings state under its own settingsLock.
 */
package com.dalratec.overmobile.control.internal

import com.dalratec.overmobile.control.ControlTransferStats
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.InputBackendState
import com.dalratec.overmobile.control.OverviewPc
import com.dalratec.overmobile.control.PcInputBackend
import com.dalratec.overmobile.runtime.CatalogStatus
import com.dalratec.overmobile.runtime.ConnectionTrace
import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.OverviewClientCatalog
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.OverviewConnectionDialer
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.RuntimeInvalidationSubscription

import java.net.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

/**
 * Every listener call runs on the callbacks executor. now supplies the time used for endpoint
 * validity checks, while timeouts and statistics use System.nanoTime.
 */
internal class DirectControlClient(
    private val listener: ControlGatewayClient.Listener,
    private val callbacks: Executor,
    private val diagnosticSink: (String) -> Unit = ConnectionTrace.LOGCAT,
    private val now: () -> Instant = HouseServerTime::now,
) {
    /**
     * Each reason passed to Peer.fail selects the trace step that fail records by default and
     * whether the user sees the input-lost message or the reconnecting message.
     */
    private enum class Failure(internal val label: String) {
        CONNECT("네트워크 연결"),
        MAIN_AUTH("화면 채널 인증"),
        INPUT_AUTH("입력 채널 인증"),
        MAIN_RECEIVE("화면 채널 수신"),
        INPUT_RECEIVE("입력 채널 수신"),
        INPUT_SEND("입력 전송"),
        INPUT_ACK_TIMEOUT("입력 응답 시간 초과"),
        MAIN_SEND("화면 채널 전송"),
        INPUT_QUEUE("입력 대기열"),
        ENDPOINT_EXPIRED("접속 경로 만료"),
        RECEIVE_TIMEOUT("화면 채널 응답 시간 초과"),
    }

    /**
     * Guards running, peers, selected, source, the three subscriptions, catalog and listRevision.
     * Peer.current also takes it, so code holding it must not wait on peer I/O.
     */
    private val lock = Any()
    /**
     * Keyed by the "clientSlot:managerSlot" string from id(). Insertion order sets the order of
     * connected PCs in publishList.
     */
    private val peers = linkedMapOf<String, Peer>()
    /**
     * Incremented by both start and stop. Subscription callbacks, post and Peer.current compare it
     * with a captured value, so work begun under an older session becomes a no-op.
     */
    private val epoch = AtomicLong()
    /**
     * Shared by all peers, so each new remote format generation on any peer gets a decoder format
     * number that no other peer has used.
     */
    private val formats = AtomicInteger()
    private var running = false
    private var source: OverviewClientRouteSource? = null
    private var routes: OverviewClientRouteSubscription? = null
    private var catalogSubscription: OverviewClientRouteSubscription? = null
    private var catalog: OverviewClientCatalog =
        OverviewClientCatalog(CatalogStatus.LOADING, emptyList())
    /**
     * Incremented on every publishList. A queued delivery is made only if its revision is still
     * the latest, so an older list cannot overwrite a newer one.
     */
    private var listRevision = 0L
    private var invalidation: RuntimeInvalidationSubscription? = null
    /**
     * Id of the PC in control mode. Only this peer's control frames and transfer stats reach the
     * listener, and sendCommand and selectInputBackend accept only this id.
     */
    private var selected: String? = null
    /**
     * Read by peers without the lock, hence volatile. A new object is created only when the fps
     * changes.
     */
    @Volatile private var desiredPreview: PreviewPreference? = null
    /**
     * Runs each peer's blocking connect and read loops, video settings sends and the input
     * sender's work. Its threads are cached because every peer holds two blocking readers.
     */
    private val io = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "overview-direct").apply { isDaemon = true }
    }
    /**
     * Serialises select, deselect and backend changes, so one release-then-mode sequence never
     * interleaves with another.
     */
    private val selections = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "overview-select").apply { isDaemon = true }
    }
    private val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "overview-direct-validity").apply { isDaemon = true }
    }

    /**
     * Runs every second, starting one second after construction, until release. The snapshot is
     * taken under the lock, then each peer is checked outside it, so fail and close do not run
     * while the lock is held.
     */
    init {
        watchdog.scheduleWithFixedDelay({
            val snapshot = synchronized(lock) { peers.values.toList() }
            snapshot.forEach { peer ->
                if (!peer.valid()) {
                    peer.fail(Failure.ENDPOINT_EXPIRED)
                    return@forEach
                }
                // lastReceive is updated for every main-channel packet, pings included. For
                // example, if the last packet arrived at t=0 s, the check at t=26 s fails the
                // peer.
                if (System.nanoTime() - peer.lastReceive > TimeUnit.SECONDS.toNanos(25)) {
                    peer.fail(Failure.RECEIVE_TIMEOUT)
                    return@forEach
                }
                peer.checkInputTimeout()
                peer.checkSettingsTimeout()
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * stop runs first, so the previous session's peers and subscriptions are closed before the new
     * epoch is taken. running and source are set before subscribing, so the first callbacks pass
     * their epoch checks.
     */
    fun start(grant: OverviewControlGrant) {
        stop()
        val current = epoch.incrementAndGet()
        synchronized(lock) {
            running = true
            source = grant.routes
        }
        // Reported as soon as the session starts, before any peer has connected.
        post(current) {
            listener.onConnectionState(ControlGatewayClient.ConnectionState.CONNECTED)
        }
        // On revocation every peer records the stop and the client stops. The error and FAILED
        // state then go straight to callbacks, not through post, because stop has already changed
        // the epoch and post would drop them.
        val subscription = grant.invalidationSource.subscribe {
            if (epoch.get() == current) {
                synchronized(lock) { peers.values.toList() }.forEach { peer ->
                    peer.trace.record(
                        ConnectionTrace.Step.VIEW_RUNTIME_REVOKED,
                        ConnectionTrace.Result.STOPPED,
                    )
                }
                stop()
                callbacks.execute {
                    listener.onError("House 연결 또는 실행 권한이 종료되었습니다.")
                    listener.onConnectionState(ControlGatewayClient.ConnectionState.FAILED)
                }
            }
        }
        // If stop or another start ran while subscribing, the new subscription is closed instead
        // of stored. The catalog and route subscriptions below follow the same pattern.
        synchronized(lock) {
            if (!running || epoch.get() != current) subscription.close() else invalidation = subscription
        }
        // Updates with more than 500 PCs or duplicate ids fail the require inside the callback.
        // The list is copied, so later changes by the source do not affect the stored catalog.
        val catalogSubscription = grant.routes.subscribeCatalog { update ->
            synchronized(lock) {
                if (epoch.get() != current || !running) return@subscribeCatalog
                require(update.pcs.size <= 500 && update.pcs.map { it.id }.toSet().size == update.pcs.size)
                catalog = update.copy(pcs = update.pcs.toList())
            }
            publishList(current)
        }
        synchronized(lock) {
            if (!running || epoch.get() != current) catalogSubscription.close()
            else this.catalogSubscription = catalogSubscription
        }
        val routeSubscription = grant.routes.subscribe { routes -> reconcile(routes, current) }
        synchronized(lock) {
            if (!running || epoch.get() != current) routeSubscription.close() else this.routes = routeSubscription
        }
    }

    /**
     * Decides what to close and what to start under the lock, then closes and connects outside it,
     * because close touches sockets and connect blocks.
     */
    private fun reconcile(next: List<OverviewClientRoute>, current: Long) {
        val start = mutableListOf<Peer>()
        val close = mutableListOf<Peer>()
        synchronized(lock) {
            if (!running || epoch.get() != current) return
            // At most 500 routes, with unique route ids. Peers are keyed by the string form of
            // those ids.
            require(next.size <= 500 && next.map { it.id }.toSet().size == next.size)
            val ids = next.map(::id).toSet()
            // A peer is kept only while its exact route object is still published.
            peers.entries.toList().forEach { (id, peer) ->
                val replacement = next.singleOrNull { id(it) == id }
                // Identity comparison: a route republished under the same id as a different object
                // closes the old peer. The id is removed from peers, so the loop below creates and
                // connects a fresh Peer for the new object.
                if (id !in ids || replacement !== peer.route) {
                    peers.remove(id)
                    close += peer
                    // Clearing the selection here makes later sendCommand or selectInputBackend
                    // calls for this id fail their check.
                    if (selected == id) selected = null
                }
            }
            next.forEach { route ->
                checkNotNull(route.connectionContext) {
                    "Independent Control context is required."
                }
                // The new Peer is owned by this epoch. If stop runs later, its current() turns
                // false.
                if (id(route) !in peers) Peer(route, current).also {
                    peers[it.id] = it
                    start += it
                }
            }
        }
        close.forEach { peer ->
            peer.trace.record(
                ConnectionTrace.Step.VIEW_ROUTE_REMOVED,
                ConnectionTrace.Result.STOPPED,
            )
            peer.close()
        }
        // Published after the diff: removed ids fall back to their catalog entry as unavailable,
        // and new peers appear as not yet connected.
        publishList(current)
        start.forEach { peer -> io.execute { peer.connect() } }
    }

    /**
     * Only codec is used from the requested stream parameters. The target must already be
     * connected, otherwise the caller gets an exception right away rather than on the executor.
     */
    fun select(pcId: String, width: Int, height: Int, fps: Int, codec: String, profile: String) {
        require(codec in setOf("h264", "h265"))
        val peer = synchronized(lock) {
            checkNotNull(peers[pcId]).also { check(it.connected.get()) }
        }
        // On the selections thread, the previously selected peer releases its inputs, waiting up
        // to 2 s, and returns to preview with the requested codec. Only then does the new peer
        // switch to control. Selecting the already selected PC runs both steps on the same peer.
        selections.execute {
            if (!peer.current()) return@execute
            val previous = synchronized(lock) {
                val old = selected?.let(peers::get)
                selected = null
                old
            }
            if (previous != null) {
                try {
                    // A timeout or failed release throws and is caught below. The previous peer
                    // then fails with INPUT_SEND, which closes it.
                    previous.releaseInputs().get(2, TimeUnit.SECONDS)
                    previous.mode("preview", codec)
                } catch (e: Exception) {
                    previous.fail(Failure.INPUT_SEND)
                }
            }
            // Checked again because the peer may have closed or been replaced while the previous
            // one was being released.
            if (peer.current() && peer.connected.get()) {
                synchronized(lock) { selected = peer.id }
                try {
                    peer.mode("control", codec)
                } catch (e: Exception) {
                    peer.fail(Failure.MAIN_SEND)
                }
            }
        }
    }

    /**
     * Throws for an unknown id, or from Peer.configureVideo when a video request is still pending.
     */
    fun configureVideo(pcId: String, settings: ControlVideoSettings) {
        val peer = synchronized(lock) { checkNotNull(peers[pcId]) }
        peer.configureVideo(settings)
    }

    /**
     * Allowed only for the selected PC. Inputs are released before the backend change, and
     * requestBackend does nothing when a request is pending or the backend is not ready.
     */
    fun selectInputBackend(pcId: String, backend: PcInputBackend) {
        val peer = synchronized(lock) {
            checkNotNull(peers[pcId]).also { check(selected == pcId) }
        }
        selections.execute {
            if (!peer.current()) return@execute
            try {
                peer.releaseInputs().get(2, TimeUnit.SECONDS)
                peer.requestBackend(backend)
            } catch (e: Exception) {
                peer.fail(Failure.INPUT_SEND)
            }
        }
    }

    /**
     * PreviewPreference has no equals, so rejectedPreview == preference is an identity test.
     * Keeping the same object while the fps is unchanged stops a rejected value from being resent.
     * A different fps creates a new object that each peer may try again.
     */
    fun configurePreview(fps: Int) {
        require(fps in 1..3)
        val targets = synchronized(lock) {
            val current = desiredPreview
            if (current?.fps != fps) desiredPreview = PreviewPreference(fps)
            peers.values.toList()
        }
        targets.forEach(Peer::applyPreviewPreference)
    }

    /**
     * Like the release half of select, but preview mode always uses h264. A deselect queued before
     * a stop or restart does nothing.
     */
    fun deselect() {
        val current = epoch.get()
        selections.execute {
            if (epoch.get() != current) return@execute
            val previous = synchronized(lock) {
                val old = selected?.let(peers::get)
                selected = null
                old
            }
            if (previous != null) {
                try {
                    previous.releaseInputs().get(2, TimeUnit.SECONDS)
                    previous.mode("preview", "h264")
                } catch (e: Exception) {
                    previous.fail(Failure.INPUT_SEND)
                }
            }
        }
    }

    /**
     * REQ_KEYFRAME goes straight onto the main channel as stream.keyframe for the current stream.
     * Any other command is queued on the input channel through applyInput. Both paths require the
     * PC to be selected and connected.
     */
    fun sendCommand(
        pcId: String,
        command: String,
        receipt: CompletableFuture<Unit>? = null,
    ) {
        val peer = synchronized(lock) {
            checkNotNull(peers[pcId]).also { check(selected == pcId) }
        }
        check(peer.connected.get())
        if (command == "REQ_KEYFRAME") {
            peer.sendMain(IndependentControlProtocol.encode("stream.keyframe", "streamId" to peer.stream))
            return
        }
        peer.applyInput(command, receipt)
    }

    /**
     * Bumping the epoch makes every posted action and every Peer.current() false at once.
     * Subscriptions are closed under the lock and peers outside it. The executors stay alive, so
     * start can be called again.
     */
    fun stop() {
        val closing = synchronized(lock) {
            running = false
            epoch.incrementAndGet()
            selected = null
            source = null
            routes?.close()
            routes = null
            catalogSubscription?.close()
            catalogSubscription = null
            catalog = OverviewClientCatalog(CatalogStatus.LOADING, emptyList())
            invalidation?.close()
            invalidation = null
            peers.values.toList().also { peers.clear() }
        }
        closing.forEach { peer ->
            peer.trace.record(
                ConnectionTrace.Step.VIEW_LOCAL_STOP,
                ConnectionTrace.Result.STOPPED,
            )
            peer.close()
        }
    }

    /**
     * Final teardown: after this the executors reject work, so the client cannot be started again.
     */
    fun release() {
        stop()
        selections.shutdownNow()
        watchdog.shutdownNow()
        io.shutdownNow()
    }

    /**
     * The epoch is checked on the callback thread when the action runs, not when it is queued.
     */
    private fun post(current: Long, action: () -> Unit) {
        callbacks.execute { if (epoch.get() == current) action() }
    }

    /**
     * For example, clientSlot 3 and managerSlot 1 give "3:1". publishList builds the same form by
     * hand for catalog entries.
     */
    private fun id(route: OverviewClientRoute): String =
        "${route.id.clientSlot}:${route.id.managerSlot}"

    /**
     * Compared by identity. See configurePreview.
     */
    private class PreviewPreference(val fps: Int)

    /**
     * id is sent as requestId and matched against the stream.configured reply. startedAt drives
     * the 10 s timeout in checkSettingsTimeout. preview is non-null only for requests made by
     * applyPreviewPreference.
     */
    private class VideoRequest(val preview: PreviewPreference?) {
        val id: String = UUID.randomUUID().toString()
        val startedAt: Long = System.nanoTime()
    }

    /**
     * One per route object. connect dials, authenticates main then input, starts readInput on
     * another io thread and then runs readMain on its own thread until something throws. Any
     * failure goes through fail, and close takes effect only once.
     */
    private inner class Peer(
        val route: OverviewClientRoute,
        val ownerEpoch: Long,
    ) {
        val trace = ConnectionTrace(ConnectionTrace.Product.VIEW, diagnosticSink)

        /**
         * Last step reached on the main path. fail records it when a failure has no fixed step of
         * its own.
         */
        @Volatile var mainStep: ConnectionTrace.Step = ConnectionTrace.Step.VIEW_CONNECT_MAIN

        @Volatile var inputStep: ConnectionTrace.Step = ConnectionTrace.Step.VIEW_INPUT_READ

        /**
         * Replaced, never mutated, by copies. Ports are updated after dialing and frame details as
         * packets arrive, and each trace record gets the current copy.
         */
        @Volatile
        private var facts = ConnectionTrace.Facts(
            clientSlot = route.id.clientSlot,
            managerSlot = route.id.managerSlot,
            routeEpoch = route.routeEpoch,
            generation = route.generation,
            mainPort = route.mainEndpoint.port,
            inputPort = route.inputEndpoint.port,
        )
        val id = this@DirectControlClient.id(route)
        private val context = checkNotNull(route.connectionContext)

        /**
         * Set only after both channels authenticate and validity is rechecked. Cleared by close.
         */
        val connected = AtomicBoolean()
        private val closed = AtomicBoolean()
        /**
         * Holds every socket the dialer creates, so close can abort a dial that is still in
         * progress.
         */
        private val raw = CopyOnWriteArrayList<Socket>()

        @Volatile private var network: OverviewConnectionDialer.Connection? = null

        @Volatile var main: IndependentNoiseSocket? = null
        @Volatile var input: IndependentNoiseSocket? = null
        private val sendLock = Any()
        /**
         * The send callback rejects packets for a stale or blank stream, and rejects command
         * packets unless the peer is in control mode. A packet without a command is encoded as
         * input.release, one with a command as input.apply with its authority's runtime epoch and
         * revision.
         */
        private val inputSender = DirectInputSender(
            executor = io,
            send = { packet ->
                check(valid() && connected.get() && packet.streamId.isNotBlank() && packet.streamId == stream)
                if (packet.command != null) check(mode == "control")
                val fields = mutableListOf<Pair<String, Any>>(
                    "streamId" to packet.streamId,
                    "sequence" to packet.sequence,
                )
                packet.command?.let { command ->
                    val authority = checkNotNull(packet.authority)
                    fields += listOf(
                        "command" to command,
                        "runtimeEpoch" to authority.runtimeEpoch,
                        "revision" to authority.revision,
                    )
                }
                val type = if (packet.command == null) "input.release" else "input.apply"
                val socket = checkNotNull(input)
                socket.sendPacket(IndependentControlProtocol.encode(type, *fields.toTypedArray()))
            },
            onFailure = { failure ->
                fail(
                    when (failure) {
                        DirectInputSender.Failure.SEND -> Failure.INPUT_SEND
                        DirectInputSender.Failure.ACK_TIMEOUT -> Failure.INPUT_ACK_TIMEOUT
                        DirectInputSender.Failure.QUEUE_FULL -> Failure.INPUT_QUEUE
                    },
                )
            },
        )

        /**
         * Blank until the PC sends stream.reset. While blank, applyInput refuses input and
         * releaseInputs completes at once. stream and mode change only when the PC sends
         * stream.reset.
         */
        @Volatile var stream: String = ""
        @Volatile var mode: String = "preview"
        @Volatile var backendState: InputBackendState? = null
        /**
         * Starts at creation time, so the watchdog allows 25 s for dialing and authentication
         * before a receive timeout.
         */
        @Volatile var lastReceive: Long = System.nanoTime()
        /**
         * Starts as a placeholder with the host address and zero input size. peer.info and each
         * frame replace it.
         */
        @Volatile var pc = RemotePcSession(
            id,
            "PC ${route.id.clientSlot}",
            context.clientSessionId,
            route.mainEndpoint.host,
            "windows",
            "pc",
            "",
            0,
            0,
        )
        /**
         * Read and written only on the readMain thread, so they are not synchronised.
         */
        private var remoteFormat = 0L
        private var decoderFormat = 0
        private var lastFrameSequence = 0L
        /**
         * Guards videoRequest, rejectedPreview, videoSettings, backendRequest and backendSequence,
         * which are touched by the reader, watchdog, selections and caller threads.
         */
        private val settingsLock = Any()
        private var videoRequest: VideoRequest? = null
        private var rejectedPreview: PreviewPreference? = null
        private var videoSettings: ControlVideoSettings? = null
        /**
         * Request id and send time. While non-null, no other backend request is sent and
         * applyInput refuses input.
         */
        private var backendRequest: Pair<String, Long>? = null
        private var backendSequence = 0L
        /**
         * Updated only from readMain through publishStats.
         */
        private var totalBytes = 0L
        private var statsBytes = 0L
        private var statsFrames = 0L
        private var statsAt = System.nanoTime()

        /**
         * Requires the peer to be current and both the route's and the dialed connection's
         * endpoint expiry to be later than now. Before dialing, network is null and only the
         * route's expiry counts.
         */
        fun valid(): Boolean =
            current() &&
                route.endpointValiditySource.endpointExpiresAt().isAfter(now()) &&
                (network?.validity?.endpointExpiresAt() ?: Instant.MAX).isAfter(now())

        /**
         * stage tracks which Failure to report if the next step throws. A failure after validity
         * has lapsed is reported as ENDPOINT_EXPIRED instead.
         */
        fun connect() {
            var stage = Failure.CONNECT
            try {
                if (!valid()) {
                    fail(Failure.ENDPOINT_EXPIRED)
                    return
                }
                // active lets the dialer give up once this peer is no longer current.
                val connection = OverviewConnectionDialer.connect(
                    route = route,
                    created = { socket -> raw += socket },
                    now = now,
                    active = { current() },
                )
                network = connection
                // The peer may have been replaced or stopped while dialing. The connection is then
                // closed without reporting a failure.
                if (!current()) {
                    connection.close()
                    return
                }
                // lan records whether the chosen endpoints are among the route's LAN candidates.
                // publishStats uses it for its path label.
                facts = facts.copy(
                    mainPort = connection.endpoints.mainEndpoint.port,
                    inputPort = connection.endpoints.inputEndpoint.port,
                    lan = connection.endpoints in route.lanCandidates,
                )
                stage = Failure.MAIN_AUTH
                mainStep = ConnectionTrace.Step.VIEW_MAIN_AUTH
                // Each lane gets a freshly issued auth. valid() is passed so the socket can stop
                // when the peer is no longer valid.
                main = IndependentNoiseSocket.connect(connection.main, context.lane(route.connectionAuthSource.issue(), "main")) { valid() }
                stage = Failure.INPUT_AUTH
                // mainStep is set to VIEW_INPUT_AUTH so an input handshake failure is traced with
                // that step.
                mainStep = ConnectionTrace.Step.VIEW_INPUT_AUTH
                input = IndependentNoiseSocket.connect(connection.input, context.lane(route.connectionAuthSource.issue(), "input")) { valid() }
                check(valid())
                connected.set(true)
                trace.record(ConnectionTrace.Step.VIEW_CONNECTED, ConnectionTrace.Result.OK, facts = facts)
                // publishList now shows this PC as available.
                publishList(ownerEpoch)
                io.execute { readInput() }
                // Blocks here until readMain throws or validity lapses.
                stage = Failure.MAIN_RECEIVE; readMain()
            } catch (error: Exception) {
                fail(if (valid()) stage else Failure.ENDPOINT_EXPIRED, error, mainStep)
            }
        }

        /**
         * sendLock serialises writes coming from the read loop, the watchdog, the selections
         * thread and io tasks.
         */
        fun sendMain(value: ByteArray) {
            check(valid())
            synchronized(sendLock) { checkNotNull(main).sendPacket(value) }
        }

        /**
         * Only asks the PC to switch. The local mode field changes when the PC answers with
         * stream.reset.
         */
        fun mode(next: String, codec: String) {
            check(valid())
            trace.record(
                ConnectionTrace.Step.VIEW_MODE_CHANGE,
                ConnectionTrace.Result.START,
                facts = facts,
            )
            sendMain(IndependentControlProtocol.encode("stream.mode", "mode" to next, "codec" to codec))
        }

        /**
         * Commands containing '|' or a newline, or longer than 65,536 characters, throw. When
         * input is not ready, a receipt is completed exceptionally, and without one the command is
         * dropped silently.
         */
        fun applyInput(command: String, receipt: CompletableFuture<Unit>?) {
            require(command.length <= 65_536 && !command.contains('|') && !command.contains('\n'))
            val state = backendState
            val currentStream = stream
            val ready = state?.ready == true && currentStream.isNotBlank() &&
                mode == "control" && synchronized(settingsLock) { backendRequest == null }
            if (!ready) {
                receipt?.completeExceptionally(IllegalStateException("PC input is unavailable."))
                return
            }
            checkNotNull(state)
            inputSender.apply(
                currentStream,
                command,
                DirectInputSender.Authority(state.runtimeEpoch, state.revision),
                receipt,
            )
        }

        fun releaseInputs(): CompletableFuture<Unit> {
            val currentStream = stream
            if (currentStream.isBlank()) return CompletableFuture.completedFuture(Unit)
            return inputSender.release(currentStream)
        }

        fun checkInputTimeout() = inputSender.checkTimeout()

        /**
         * Sends a request only when settings are known, no video request is pending, this
         * preference was not rejected and the preview fps differs. For example, previewFps 1 with
         * preference 2 sends settings with previewFps 2.
         */
        fun applyPreviewPreference() {
            val request: VideoRequest
            val next: ControlVideoSettings
            synchronized(settingsLock) {
                val preference = desiredPreview ?: return
                val current = videoSettings ?: return
                if (
                    videoRequest != null ||
                    rejectedPreview == preference ||
                    current.previewFps == preference.fps
                ) return
                request = VideoRequest(preference).also { videoRequest = it }
                next = current.copy(previewFps = preference.fps)
            }
            sendVideoSettings(request, next)
        }

        /**
         * Only one video request may be pending. Its preview is null, so a timeout or refusal does
         * not mark any preview preference as rejected.
         */
        fun configureVideo(settings: ControlVideoSettings) {
            val request = synchronized(settingsLock) {
                check(videoRequest == null) { "Video settings request is pending." }
                VideoRequest(null).also { videoRequest = it }
            }
            sendVideoSettings(request, settings)
        }

        /**
         * The pending state is posted before the send. It is cleared by a matching
         * stream.configured or by the 10 s timeout, and a send failure fails the peer.
         */
        private fun sendVideoSettings(request: VideoRequest, settings: ControlVideoSettings) {
            post(ownerEpoch) {
                if (current()) listener.onSettingsPending(id, true, true, null)
            }
            io.execute {
                if (!current()) return@execute
                try {
                    sendMain(
                        IndependentControlProtocol.encode(
                            "stream.configure",
                            "requestId" to request.id,
                            "settings" to ControlSettingsProtocol.videoJson(settings),
                        ),
                    )
                } catch (e: Exception) {
                    fail(Failure.MAIN_SEND)
                }
            }
        }

        /**
         * backend null sends input.backend.get, which the settings timeout uses to re-read the
         * state. Otherwise it sends input.backend.set with the known runtime epoch and revision.
         * Setting a backend requires a backend state to be known.
         */
        fun requestBackend(backend: PcInputBackend?) {
            val id = UUID.randomUUID().toString()
            val request = JSONObject().put("requestId", id)
            synchronized(settingsLock) {
                // Ignored while another request is pending.
                if (backendRequest != null) return
                backendSequence += 1
                request.put("requestSeq", backendSequence)
                if (backend != null) {
                    val state = checkNotNull(backendState)
                    if (!state.ready) return
                    request
                        .put("runtimeEpoch", state.runtimeEpoch)
                        .put("revision", state.revision)
                        .put("backend", backend.wire)
                }
                backendRequest = id to System.nanoTime()
            }
            post(ownerEpoch) {
                if (current()) listener.onSettingsPending(this.id, false, true, null)
            }
            sendMain(
                IndependentControlProtocol.encode(
                    if (backend == null) "input.backend.get" else "input.backend.set",
                    "request" to request,
                ),
            )
        }

        /**
         * A request older than 10 s is dropped. For example, one started at 0 s is dropped by the
         * check at 11 s. A timed-out preview is marked as rejected and the actual settings are
         * re-read with stream.settings.get, and a timed-out backend request is re-read with
         * input.backend.get.
         */
        fun checkSettingsTimeout() {
            val now = System.nanoTime()
            val video: Boolean
            val backend: Boolean
            synchronized(settingsLock) {
                video = videoRequest?.let { now - it.startedAt > TimeUnit.SECONDS.toNanos(10) } == true
                backend = backendRequest?.let { now - it.second > TimeUnit.SECONDS.toNanos(10) } == true
                if (video) {
                    videoRequest?.preview?.let { rejectedPreview = it }
                    videoRequest = null
                }
                if (backend) backendRequest = null
            }
            if (!video && !backend) return
            try {
                if (video) {
                    sendMain(IndependentControlProtocol.encode("stream.settings.get"))
                    post(ownerEpoch) {
                        if (current()) {
                            listener.onSettingsPending(
                                id,
                                true,
                                false,
                                "영상 설정 응답이 늦어 실제 설정을 다시 확인합니다.",
                            )
                        }
                    }
                }
                if (backend) {
                    post(ownerEpoch) {
                        if (current()) {
                            listener.onSettingsPending(
                                id,
                                false,
                                false,
                                "입력 방식 응답이 늦어 실제 설정을 다시 확인합니다.",
                            )
                        }
                    }
                    requestBackend(null)
                }
            } catch (e: Exception) {
                fail(Failure.MAIN_SEND)
            }
        }

        /**
         * A reply carrying a requestId must have a sequence that was already sent, and it clears
         * the pending request if the id matches. A runtime epoch different from the known one
         * throws out of readMain and fails the peer.
         */
        private fun receiveBackend(value: JSONObject) {
            val next = ControlSettingsProtocol.backend(value)
            val merged = synchronized(settingsLock) {
                next.requestId?.let { id ->
                    val sequence = checkNotNull(next.requestSeq)
                    check(sequence <= backendSequence)
                    if (backendRequest?.first == id) backendRequest = null
                }
                val current = backendState
                if (current != null) check(current.runtimeEpoch == next.runtimeEpoch)
                // Older revisions never replace a newer known state.
                (current == null || next.revision >= current.revision).let { accept ->
                    if (accept) next else checkNotNull(current)
                }.also { backendState = it }
            }
            // The error text shown to the user is chosen from the reply's code when its status is
            // error.
            val errorMessage = if (value.optString("status") == "error") {
                when (value.getString("code")) {
                    "backend_busy", "backend_revision_changed" -> "다른 Control에서 입력 방식을 변경했습니다. 현재 상태를 확인해 주세요."
                    "backend_unavailable" -> "PC의 UMDF 드라이버가 준비되지 않았습니다."
                    else -> "PC 입력 방식을 변경하지 못했습니다."
                }
            } else {
                null
            }
            post(ownerEpoch) {
                if (current()) {
                    listener.onInputBackend(id, merged)
                    // Completion is reported only for replies to a request, and only when no
                    // request is still pending.
                    if (next.requestId != null && synchronized(settingsLock) { backendRequest == null }) {
                        listener.onSettingsPending(id, false, false, errorMessage)
                    }
                }
            }
        }

        /**
         * Counts accumulate until at least one second has passed, then become rates. For example,
         * 2,500,000 bytes and 30 frames over 1.25 s give 24 fps and 16 Mbps. Only the selected
         * PC's stats reach the listener.
         */
        private fun publishStats(byteCount: Int, frame: Boolean) {
            totalBytes += byteCount
            statsBytes += byteCount
            if (frame) statsFrames += 1
            val now = System.nanoTime()
            val seconds = (now - statsAt) / 1_000_000_000.0
            if (seconds < 1.0) return
            val stats = ControlTransferStats(
                path = when {
                    facts.lan -> "LAN 직결"
                    network?.sharedNetwork == true -> "공용 네트워크"
                    else -> "인터넷 직결"
                },
                receivedFps = statsFrames / seconds,
                receivedMbps = statsBytes * 8 / seconds / 1_000_000.0,
                receivedBytes = totalBytes,
            )
            statsAt = now
            statsBytes = 0
            statsFrames = 0
            post(ownerEpoch) {
                if (current() && synchronized(lock) { selected == id }) {
                    listener.onTransferStats(id, stats)
                }
            }
        }

        /**
         * Every message must be an input.result for the current stream with status applied,
         * discarded or failed, and is at most 128 KiB. Anything else throws and fails the peer
         * with INPUT_RECEIVE.
         */
        private fun readInput() {
            try {
                while (valid()) {
                    inputStep = ConnectionTrace.Step.VIEW_INPUT_READ
                    val message = IndependentControlProtocol.json(checkNotNull(input).readPacket(128 * 1024))
                    inputStep = ConnectionTrace.Step.VIEW_INPUT_ACK
                    check(message.getString("type") == "input.result" && message.getString("streamId") == stream)
                    val status = message.getString("status")
                    check(status in setOf("applied", "discarded", "failed"))
                    inputSender.acknowledge(
                        streamId = message.getString("streamId"),
                        sequence = IndependentControlProtocol.integer(message, "sequence"),
                        applied = status == "applied",
                        discarded = status == "discarded",
                    )
                }
            } catch (error: Exception) {
                fail(Failure.INPUT_RECEIVE, error, inputStep)
            }
        }

        /**
         * Exceptions are not caught here. They reach connect's catch and are reported as
         * MAIN_RECEIVE, or as ENDPOINT_EXPIRED once validity has lapsed.
         */
        private fun readMain() {
            while (valid()) {
                mainStep = ConnectionTrace.Step.VIEW_MAIN_READ
                val packet = checkNotNull(main).readPacket(IndependentNoiseSocket.MAX_PACKET)
                check(valid())
                lastReceive = System.nanoTime()
                facts = facts.copy(packetBytes = packet.size)
                // A packet starting with the ASCII bytes "FRAME:" is a frame. Any other packet is
                // parsed as a JSON event.
                val frame = packet.size >= 6 &&
                    packet.copyOfRange(0, 6).contentEquals("FRAME:".toByteArray())
                publishStats(packet.size, frame)
                if (frame) {
                    mainStep = ConnectionTrace.Step.VIEW_FRAME_PARSE
                    val data = IndependentControlProtocol.frame(packet)
                    mainStep = ConnectionTrace.Step.VIEW_FRAME_VALIDATE
                    facts = facts.copy(
                        sequence = data.sequence,
                        previousSequence = lastFrameSequence,
                        frameGeneration = data.generation,
                        previousFrameGeneration = remoteFormat,
                        streamMatches = data.streamId == stream,
                        modeMatches = data.mode == mode,
                    )
                    // Sequences must rise within a stream. For example, after 41, a second frame
                    // 41 fails the peer. stream.reset sets the last sequence back to 0.
                    check(
                        data.streamId == stream &&
                            data.mode == mode &&
                            data.sequence > lastFrameSequence,
                    )
                    lastFrameSequence = data.sequence
                    // A new remote format generation gets a fresh decoder format number.
                    if (remoteFormat != data.generation) {
                        // Generations may only increase. stream.reset sets remoteFormat back to 0,
                        // so the first frame of a new stream always gets a new decoder format
                        // number.
                        check(data.generation > remoteFormat)
                        remoteFormat = data.generation
                        decoderFormat = formats.incrementAndGet()
                        check(decoderFormat > 0)
                    }
                    val decoded = data.decoded
                    val frameValue = OverviewProtocol.FramePacket(
                        decoded.prefix,
                        decoded.codec,
                        decoded.metadata,
                        decoded.payload,
                        decoded.streamWidth,
                        decoded.streamHeight,
                        decoded.inputWidth,
                        decoded.inputHeight,
                        decoded.keyFrame,
                        decoderFormat,
                    )
                    // Keeps the name and identity and takes the input size from the frame.
                    pc = RemotePcSession(
                        id,
                        pc.name,
                        pc.machineId,
                        pc.peerIp,
                        pc.platform,
                        pc.deviceType,
                        "",
                        data.decoded.inputWidth,
                        data.decoded.inputHeight,
                    )
                    mainStep = ConnectionTrace.Step.VIEW_FRAME_DELIVER
                    // Control frames reach the listener only for the selected PC, checked before
                    // posting and again on the callback thread. Frames in any other mode go to
                    // onPreviewFrame.
                    if (mode == "control") {
                        if (synchronized(lock) { selected == id }) {
                            post(ownerEpoch) {
                                if (current() && synchronized(lock) { selected == id }) {
                                    listener.onVideoFrame(pc, frameValue)
                                }
                            }
                        }
                    } else {
                        post(ownerEpoch) { if (current()) listener.onPreviewFrame(pc, data.decoded) }
                    }
                    mainStep = ConnectionTrace.Step.VIEW_FRAME_ACK
                    // Each frame is acknowledged with its stream, generation and sequence after
                    // delivery has been posted, not after the listener has run.
                    sendMain(
                        IndependentControlProtocol.encode(
                            "frame.ack",
                            "streamId" to stream,
                            "generation" to data.generation,
                            "sequence" to data.sequence,
                        ),
                    )
                    // Only the first frame on this peer is traced.
                    val firstFrame = facts.receivedFrames + 1 == 1L
                    facts = facts.copy(
                        receivedFrames = facts.receivedFrames + 1,
                    )
                    if (firstFrame) {
                        trace.record(mainStep, ConnectionTrace.Result.OK, facts = facts)
                    }
                    continue
                }
                mainStep = ConnectionTrace.Step.VIEW_EVENT_PARSE
                val message = IndependentControlProtocol.json(packet)
                when (message.getString("type")) {
                    "ping" -> {
                        mainStep = ConnectionTrace.Step.VIEW_PONG_SEND
                        sendMain(IndependentControlProtocol.encode("pong", "sequence" to IndependentControlProtocol.integer(message, "sequence")))
                    }
                    "input.backend.state" -> receiveBackend(message.getJSONObject("state"))
                    "stream.configured", "stream.settings" -> {
                        // stream.configured is accepted only for the pending request's id, and its
                        // preview is marked rejected if it was not applied or the fps differs.
                        // stream.settings is always accepted and replaces videoSettings.
                        val settings = ControlSettingsProtocol.video(message.getJSONObject("settings"))
                        val configured = message.getString("type") == "stream.configured"
                        val applied = configured && message.getString("status") == "applied"
                        val changed = synchronized(settingsLock) {
                            if (configured) {
                                val request = videoRequest ?: return@synchronized false
                                if (request.id != message.getString("requestId")) return@synchronized false
                                videoRequest = null
                                request.preview?.let { desired ->
                                    if (!applied || settings.previewFps != desired.fps) rejectedPreview = desired
                                }
                            }
                            videoSettings = settings
                            true
                        }
                        if (changed) {
                            if (configured) {
                                post(ownerEpoch) {
                                    if (current()) {
                                        listener.onSettingsPending(
                                            id,
                                            true,
                                            false,
                                            "PC가 영상 설정을 적용하지 못했습니다. 기존 설정을 유지합니다.".takeIf { !applied },
                                        )
                                    }
                                }
                            }
                            post(ownerEpoch) {
                                if (current()) listener.onVideoSettings(id, settings)
                            }
                            // Any accepted update retries the desired preview, which may have been
                            // blocked by a pending request.
                            applyPreviewPreference()
                        }
                    }
                    "stream.reset" -> {
                        // The PC chooses the stream id and mode. The frame sequence and generation
                        // restart for the new stream.
                        stream = message.getString("streamId")
                        mode = message.getString("mode")
                        lastFrameSequence = 0
                        remoteFormat = 0
                        facts = facts.copy(
                            streamRevision = facts.streamRevision + 1,
                        )
                        trace.record(
                            ConnectionTrace.Step.VIEW_STREAM_RESET,
                            ConnectionTrace.Result.UPDATE,
                            facts = facts,
                        )
                    }
                    "peer.info" -> {
                        // For example, "Office" becomes "PC 3 · Office". An empty name, the
                        // fallback itself or any casing of "RemotePC" gives just "PC 3".
                        val fallback = "PC ${route.id.clientSlot}"
                        val name = message.getString("name").trim()
                            .takeIf { it.isNotEmpty() && it != fallback && !it.equals("RemotePC", true) }
                            ?.let { "$fallback · $it" } ?: fallback
                        pc = RemotePcSession(
                            id,
                            name,
                            pc.machineId,
                            pc.peerIp,
                            "windows",
                            "pc",
                            "",
                            pc.inputWidth,
                            pc.inputHeight,
                        )
                        publishList(ownerEpoch)
                    }
                    else -> error("Direct event rejected.")
                }
            }
        }

        /**
         * A peer that is no longer current is closed without reporting anything. Otherwise only
         * the first successful close records the failure, posts unavailability and the error, and
         * tells the route source about the failed connection. source is read before close.
         */
        fun fail(
            reason: Failure,
            error: Throwable? = null,
            step: ConnectionTrace.Step =
                when (reason) {
                    Failure.ENDPOINT_EXPIRED -> ConnectionTrace.Step.VIEW_ROUTE_EXPIRY
                    Failure.RECEIVE_TIMEOUT -> ConnectionTrace.Step.VIEW_RECEIVE_TIMEOUT
                    Failure.INPUT_SEND -> ConnectionTrace.Step.VIEW_INPUT_SEND
                    Failure.INPUT_ACK_TIMEOUT -> ConnectionTrace.Step.VIEW_INPUT_ACK_TIMEOUT
                    Failure.INPUT_QUEUE -> ConnectionTrace.Step.VIEW_INPUT_QUEUE
                    else -> mainStep
                },
        ) {
            if (!current()) {
                close()
                return
            }
            val routeSource = synchronized(lock) { source }
            if (close()) {
                trace.record(step, ConnectionTrace.Result.FAILED, error, facts)
                post(ownerEpoch) { listener.onPcAvailability(id, false) }
                post(ownerEpoch) {
                    listener.onError(
                        when (reason) {
                            // Input-side reasons get the input-lost message, and all other reasons
                            // get the reconnecting message.
                            Failure.INPUT_SEND,
                            Failure.INPUT_ACK_TIMEOUT,
                            Failure.INPUT_QUEUE,
                            Failure.INPUT_RECEIVE -> "PC ${route.id.clientSlot} 입력 확인이 끊겼습니다. 연결 가능 상태가 되면 다시 열어 주세요."
                            else -> "PC ${route.id.clientSlot} 연결을 복구하고 있습니다. 연결 가능 상태가 되면 다시 열어 주세요."
                        },
                    )
                }
                if (routeSource != null) routeSource.connectionFailed(route)
            }
        }

        /**
         * Returns true only for the first call. Raw sockets are closed first so a blocked dial or
         * read is interrupted.
         */
        fun close(): Boolean {
            if (!closed.compareAndSet(false, true)) return false
            connected.set(false)
            raw.forEach { runCatching { it.close() } }
            main?.close()
            input?.close()
            network?.close()
            network = null
            inputSender.close()
            return true
        }

        /**
         * False once the peer has been replaced in peers, closed, or its epoch has ended.
         */
        fun current(): Boolean = synchronized(lock) {
            running && epoch.get() == ownerEpoch && peers[id] === this && !closed.get()
        }
    }

    /**
     * Catalog entries are added first as unavailable. Peers then overwrite the same ids with their
     * session and connection state, so the order follows the catalog, and peer ids missing from
     * the catalog are appended.
     */
    private fun publishList(current: Long) {
        val value = synchronized(lock) {
            if (!running || epoch.get() != current) return
            val values = linkedMapOf<String, OverviewPc>()
            catalog.pcs.forEach { presence ->
                val id = presence.id.clientSlot.toString() + ":" + presence.id.managerSlot
                values[id] = OverviewPc(
                    id = id,
                    name = "PC ${presence.id.clientSlot}",
                    machineId = presence.clientSessionId,
                    platform = "windows",
                    inputWidth = 0,
                    inputHeight = 0,
                    available = false,
                )
            }
            peers.values.forEach { peer ->
                val pc = peer.pc
                values[pc.id] = OverviewPc(
                    pc.id,
                    pc.name,
                    pc.machineId,
                    pc.platform,
                    pc.inputWidth,
                    pc.inputHeight,
                    peer.connected.get(),
                )
            }
            // Produces a Pair of (revision, status) with the list. The revision is checked again
            // on the callback thread before delivery.
            ++listRevision to catalog.status to values.values.toList()
        }
        val revision = value.first.first
        val status = value.first.second
        val pcs = value.second
        post(current) {
            if (synchronized(lock) { revision == listRevision }) {
                listener.onPcListChanged(pcs, status)
            }
        }
    }
}
