/*
 * Runs one remote-PC control session. It turns gateway callbacks (connection state, PC catalog,
 * video and preview frames, per-PC settings) into a single immutable OverviewControlState
 * published as a StateFlow, and turns user calls (start, select a PC, send input, change settings)
 * into gateway commands. At construction the object registers itself as the gateway listener, and
 * it wires the decoder's render, error and key-frame callbacks back into the same state. Button
 * and key presses are accepted only in the STREAMING phase, which only the decoder's render
 * callback enters. inputLock keeps state changes and the pressedKeys record in step, and the
 * released flag makes late callbacks no-ops.
 */
package com.dalratec.overmobile.control

import android.graphics.BitmapFactory
import android.view.Surface

import com.dalratec.overmobile.control.internal.ControlGatewayClient
import com.dalratec.overmobile.control.internal.DirectControlClient
import com.dalratec.overmobile.control.internal.OverviewProtocol
import com.dalratec.overmobile.control.internal.RemotePcSession
import com.dalratec.overmobile.control.internal.VideoFrameDecoder
import com.dalratec.overmobile.runtime.CatalogStatus
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.StopReason

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONException

/**
 * The gateway is built through a factory so that it can receive this object as its listener; the
 * decoder is passed in behind an interface.
 */
public class OverviewControlFeatureImpl internal constructor(
    gatewayFactory: (ControlGatewayClient.Listener) -> OverviewGateway,
    private val decoder: OverviewFrameDecoder,
) : OverviewControlFeature, ControlGatewayClient.Listener {
    /**
     * Runnable::run makes the client run its listener callbacks directly on whatever thread raises
     * them, so every callback below can run concurrently with user calls.
     */
    public constructor() : this(
        gatewayFactory = { listener ->
            JavaOverviewGateway(DirectControlClient(listener = listener, callbacks = Runnable::run))
        },
        decoder = JavaOverviewFrameDecoder(VideoFrameDecoder(null)),
    )

    private val mutableState = MutableStateFlow(OverviewControlState())
    override val state: StateFlow<OverviewControlState> = mutableState.asStateFlow()

    /**
     * Set once by release and read without the lock, so that callbacks arriving afterwards can
     * return early.
     */
    private val released = AtomicBoolean(false)
    /**
     * Holds the latest onError message until a FAILED connection state uses it in place of the
     * generic message. It is written outside inputLock, hence volatile.
     */
    @Volatile private var pendingGatewayError: String? = null
    /**
     * Field initialisers run in order, so mutableState, released and pendingGatewayError already
     * exist when the factory runs, while inputLock and pressedKeys are initialised after it.
     */
    private val gateway = gatewayFactory(this)
    private val inputLock = Any()
    /**
     * Maps each PC id to the virtual keys sent as down without a matching up, so releaseHeldInput
     * can release them later. Access it only under inputLock.
     */
    private val pressedKeys = mutableMapOf<String, MutableSet<Int>>()

    init {
        decoder.setListener(object : VideoFrameDecoder.Listener {
            // The generation check ignores renders from an older stream. For example, if
            // streamInfo has generation 3, a callback for generation 2 leaves the state unchanged.
            override fun onFrameRendered(generation: Int) {
                mutableState.update { current ->
                    if (!released.get() && current.streamInfo?.generation == generation) {
                        current.copy(phase = OverviewControlPhase.STREAMING, errorMessage = null)
                    } else {
                        current
                    }
                }
            }

            // Dropping back to CONNECTED makes send reject new presses until a frame of the
            // current generation renders again.
            override fun onDecoderError(generation: Int) {
                mutableState.update { current ->
                    if (!released.get() && current.streamInfo?.generation == generation) {
                        current.copy(
                            phase = OverviewControlPhase.CONNECTED,
                            errorMessage = "영상을 복구하고 있습니다. 계속 표시되면 H.264로 다시 연결해 주세요.",
                        )
                    } else {
                        current
                    }
                }
            }

            override fun onDecoderLog(message: String) = Unit
        })
        // The selected PC is read when the request fires. With no selection nothing is sent, and
        // send failures are swallowed.
        decoder.setKeyFrameRequester {
            val pcId = mutableState.value.selectedPcId
            if (pcId != null) {
                runCatching { gateway.sendCommand(pcId, "REQ_KEYFRAME") }
            }
        }
    }

    override suspend fun start(context: LaunchContext) {
        check(!released.get()) { "Overview Control feature has been released." }
        // The checks run in order: released, then product, then grant type. A failed check throws
        // before any state changes.
        require(context.product == ProductId.OVERVIEW_CONTROL) { "Unexpected product runtime." }
        val grant = context.grant as? OverviewControlGrant
            ?: throw IllegalArgumentException("Overview Control product grant is required.")
        // The reset happens under the lock so a concurrent send sees CONNECTING and an empty key
        // record instead of stale input state.
        synchronized(inputLock) {
            pressedKeys.clear()
            pendingGatewayError = null
            decoder.clear()
            mutableState.value = OverviewControlState(phase = OverviewControlPhase.CONNECTING)
        }
        try {
            gateway.start(grant)
        } catch (failure: Throwable) {
            // FAILED is published before the failure is rethrown, so observers see it even if the
            // caller handles the exception.
            mutableState.value = OverviewControlState(
                phase = OverviewControlPhase.FAILED,
                errorMessage = START_FAILED_MESSAGE,
            )
            throw failure
        }
    }

    override fun attachSurface(surface: Surface?) {
        // After release, surfaces are ignored. A null surface is passed to the decoder unchanged.
        if (!released.get()) decoder.setSurface(surface)
    }

    override fun returnToList(): Unit = synchronized(inputLock) {
        // Releases are sent before selectedPcId is cleared, because releaseHeldInput needs the PC
        // id that is still selected.
        mutableState.value.selectedPcId?.let(::releaseHeldInput)
        pressedKeys.clear()
        decoder.clear()
        mutableState.update {
            it.copy(
                phase = if (it.phase == OverviewControlPhase.STREAMING) {
                    OverviewControlPhase.CONNECTED
                } else {
                    it.phase
                },
                selectedPcId = null,
                streamInfo = null,
            )
        }
        gateway.deselect()
    }

    override fun selectPc(pcId: String, width: Int, height: Int, codec: VideoCodec): Unit = synchronized(inputLock) {
        check(!released.get()) { "Overview Control feature has been released." }
        val current = mutableState.value
        // The PC must be listed and available at this moment, and canSelectPc must hold; otherwise
        // IllegalArgumentException is thrown before anything changes.
        require(current.canSelectPc && current.pcs.any { it.id == pcId && it.available }) {
            "Selected PC is not connected."
        }
        // Releases go to the previously selected PC before the switch, so keys or buttons held
        // there do not stay down.
        current.selectedPcId?.let { previous ->
            releaseHeldInput(previous)
        }
        // The decoder is cleared so frames of the previous stream are not rendered into the new
        // selection.
        decoder.clear()
        // The new selection is published before the gateway call, so onVideoFrame accepts frames
        // for pcId as soon as the gateway starts sending.
        mutableState.update {
            it.copy(
                phase = OverviewControlPhase.CONNECTED,
                selectedPcId = pcId,
                streamInfo = null,
                errorMessage = null,
            )
        }
        try {
            gateway.select(
                pcId = pcId,
                width = width,
                height = height,
                fps = DEFAULT_FPS,
                codec = codec.wireName,
                profile = DEFAULT_PROFILE,
            )
        } catch (failure: RuntimeException) {
            // If select fails, the selection is rolled back but the phase stays CONNECTED.
            mutableState.update { it.copy(selectedPcId = null, streamInfo = null) }
            throw failure
        }
    }

    override fun configureVideo(pcId: String, settings: ControlVideoSettings) {
        gateway.configureVideo(pcId, settings)
    }

    /**
     * The call silently does nothing unless the PC has details, is the selected PC, has no backend
     * change pending, and has a ready backend different from the requested one.
     */
    override fun selectInputBackend(pcId: String, backend: PcInputBackend): Unit = synchronized(inputLock) {
        val current = mutableState.value
        val detail = current.details[pcId] ?: return@synchronized
        if (current.selectedPcId != pcId || detail.backendPending) return@synchronized
        if (detail.backend?.ready != true || detail.backend.backend == backend) return@synchronized
        // Marking the change pending first makes a second call return early until the gateway
        // reports the result through onSettingsPending or onInputBackend.
        updateDetails(pcId) { it.copy(backendPending = true, message = null) }
        try {
            gateway.selectInputBackend(pcId, backend)
            // Once the gateway accepts the switch, the key record for this PC is discarded, so
            // later releases are not sent for keys pressed through the old backend.
            pressedKeys.remove(pcId)
        } catch (failure: RuntimeException) {
            updateDetails(pcId) { it.copy(backendPending = false) }
            throw failure
        }
    }

    override fun configurePreview(fps: Int) {
        gateway.configurePreview(fps)
    }

    /**
     * Changes apply only to PCs in the current list. A listed PC without details starts from a
     * default PcControlDetails, for example a first onVideoSettings for "pc1" creates its entry.
     */
    private fun updateDetails(pcId: String, change: (PcControlDetails) -> PcControlDetails) {
        if (released.get()) return
        mutableState.update { current ->
            if (current.pcs.any { it.id == pcId }) {
                val detail = current.details[pcId] ?: PcControlDetails()
                current.copy(details = current.details + (pcId to change(detail)))
            } else {
                current
            }
        }
    }

    override fun onVideoSettings(id: String, settings: ControlVideoSettings) {
        updateDetails(id) { it.copy(video = settings) }
    }

    override fun onInputBackend(id: String, state: InputBackendState) {
        updateDetails(id) { it.copy(backend = state) }
    }

    override fun onSettingsPending(id: String, video: Boolean, pending: Boolean, message: String?) {
        updateDetails(id) {
            // The video flag picks which pending flag changes. The message is replaced in both
            // cases, so a null message clears an earlier one.
            if (video) it.copy(videoPending = pending, message = message)
            else it.copy(backendPending = pending, message = message)
        }
    }

    override fun onTransferStats(id: String, stats: ControlTransferStats) {
        updateDetails(id) { it.copy(transfer = stats) }
    }

    @Throws(IOException::class, JSONException::class)
    override fun send(input: RemoteInput): Unit = synchronized(inputLock) {
        check(!released.get()) { "Overview Control feature has been released." }
        // Only releases of buttons and keys may be sent while the video is not streaming.
        val needsVideo = when (input) {
            is RemoteInput.LeftButton -> input.down
            is RemoteInput.RightButton -> input.down
            is RemoteInput.Key -> input.down
            else -> true
        }
        check(!needsVideo || mutableState.value.phase == OverviewControlPhase.STREAMING) {
            "Video is not ready for input."
        }
        // The selected PC is read after the phase check. Without a selection, error throws
        // IllegalStateException.
        val pcId = mutableState.value.selectedPcId ?: error("No PC is selected.")
        val command = when (input) {
            is RemoteInput.Move -> RemoteCommandEncoder.move(input.point.x, input.point.y)
            is RemoteInput.LeftButton -> RemoteCommandEncoder.left(input.down)
            is RemoteInput.RightButton -> RemoteCommandEncoder.right(input.down)
            is RemoteInput.Wheel -> RemoteCommandEncoder.wheel(input.delta)
            is RemoteInput.Key -> RemoteCommandEncoder.key(input.virtualKey, input.down)
            is RemoteInput.Text -> RemoteCommandEncoder.text(input.value)
        }
        // A key down is recorded before it is sent, so if the send throws the key is still
        // recorded and a later releaseHeldInput sends its up.
        if (input is RemoteInput.Key && input.down) {
            pressedKeys.getOrPut(pcId) { mutableSetOf<Int>() }.add(input.virtualKey)
        }
        gateway.sendCommand(pcId, command, (input as? RemoteInput.Text)?.receipt)
        // A key up is removed from the record only after its send succeeded, and the set is
        // dropped once it is empty.
        if (input is RemoteInput.Key && !input.down) {
            pressedKeys[pcId]?.remove(input.virtualKey)
            if (pressedKeys[pcId]?.isEmpty() == true) pressedKeys.remove(pcId)
        }
    }

    /**
     * stop does not set released, so start can be called again afterwards.
     */
    override suspend fun stop(reason: StopReason) {
        synchronized(inputLock) {
            mutableState.value.selectedPcId?.let(::releaseHeldInput)
            pressedKeys.clear()
            mutableState.value = OverviewControlState()
        }
        try {
            gateway.stop()
        } finally {
            decoder.clear()
            pendingGatewayError = null
            // The state is reset a second time because callbacks raised during gateway.stop may
            // have changed it. The decoder and error are cleared even if stop throws.
            mutableState.value = OverviewControlState()
        }
    }

    override fun release() {
        // compareAndSet lets only the first call continue, and it makes all later callbacks return
        // early.
        if (!released.compareAndSet(false, true)) return
        synchronized(inputLock) {
            mutableState.value.selectedPcId?.let(::releaseHeldInput)
            pressedKeys.clear()
            mutableState.value = OverviewControlState()
        }
        try {
            gateway.release()
        } finally {
            // The decoder is released even if gateway.release throws.
            decoder.release()
            pendingGatewayError = null
        }
    }

    override fun onConnectionState(state: ControlGatewayClient.ConnectionState): Unit = synchronized(inputLock) {
        if (released.get()) return@synchronized
        // Any state other than CONNECTED drops the key record without sending releases.
        if (state != ControlGatewayClient.ConnectionState.CONNECTED) pressedKeys.clear()
        when (state) {
            ControlGatewayClient.ConnectionState.IDLE -> {
                decoder.clear()
                mutableState.value = OverviewControlState()
            }
            // CONNECTED keeps STREAMING so a repeated connection report does not block input.
            ControlGatewayClient.ConnectionState.CONNECTED -> mutableState.update {
                it.copy(
                    phase = if (it.phase == OverviewControlPhase.STREAMING) {
                        it.phase
                    } else {
                    OverviewControlPhase.CONNECTED
                    },
                )
            }
            ControlGatewayClient.ConnectionState.CONNECTING -> {
                decoder.clear()
                mutableState.update {
                    it.copy(
                        phase = OverviewControlPhase.CONNECTING,
                        streamInfo = null,
                        catalogStatus = if (it.catalogStatus == CatalogStatus.LOADING) {
                            CatalogStatus.LOADING
                        } else {
                            CatalogStatus.RECONNECTING
                        },
                    )
                }
            }
            ControlGatewayClient.ConnectionState.RECONNECTING -> {
                decoder.clear()
                mutableState.update {
                    it.copy(
                        phase = OverviewControlPhase.RECONNECTING,
                        streamInfo = null,
                        catalogStatus = CatalogStatus.RECONNECTING,
                        errorMessage = null,
                    )
                }
            }
            ControlGatewayClient.ConnectionState.FAILED -> {
                decoder.clear()
                // The stored gateway error is used once. For example, onError("x") followed by
                // FAILED shows "x", and a later FAILED without a new error shows the generic
                // message.
                val message = pendingGatewayError ?: CONNECTION_FAILED_MESSAGE
                pendingGatewayError = null
                mutableState.value = OverviewControlState(
                    phase = OverviewControlPhase.FAILED,
                    errorMessage = message,
                )
            }
        }
    }

    override fun onPcListChanged(
        pcs: List<OverviewPc>,
        status: CatalogStatus,
    ): Unit = synchronized(inputLock) {
        if (released.get()) return@synchronized
        // A status other than CURRENT updates only catalogStatus and keeps the previous list and
        // selection.
        if (status != CatalogStatus.CURRENT) {
            mutableState.update { it.copy(catalogStatus = status) }
            return@synchronized
        }
        // Only available PCs from the new list count, keyed by id.
        val availablePcs = pcs.filter(OverviewPc::available).associateBy(OverviewPc::id)
        val current = mutableState.value
        val previousPcs = current.pcs
        // Previews and details are kept only for PCs still available on the same machine.
        val next = previousPcs.filter { previous ->
            availablePcs[previous.id]?.machineId == previous.machineId
        }
        // Ids kept are those that were listed before and are still available on the same
        // machineId. If "A" moves from machine m1 to m2, its previews and details are dropped and,
        // if it was selected, it is deselected.
        val nextAvailableIds = next.mapTo(linkedSetOf(), OverviewPc::id)
        val selectedDisconnected =
            current.selectedPcId?.let { it !in nextAvailableIds } ?: false
        if (selectedDisconnected) {
            // The record for a vanished selected PC is dropped without sending releases, and its
            // stream decoder is cleared.
            current.selectedPcId?.let(pressedKeys::remove)
            decoder.clear()
        }
        // The whole new list, unavailable PCs included, is published. Any connecting phase becomes
        // CONNECTED, because a current catalog implies the connection is up.
        mutableState.update {
            it.copy(
                phase = if (
                    it.phase == OverviewControlPhase.CONNECTING ||
                    it.phase == OverviewControlPhase.RECONNECTING
                ) {
                    OverviewControlPhase.CONNECTED
                } else if (selectedDisconnected && it.phase == OverviewControlPhase.STREAMING) {
                    OverviewControlPhase.CONNECTED
                } else {
                    it.phase
                },
                pcs = pcs,
                selectedPcId = if (selectedDisconnected) null else it.selectedPcId,
                streamInfo = if (selectedDisconnected) null else it.streamInfo,
                previews = it.previews.filterKeys { id -> id in nextAvailableIds },
                details = it.details.filterKeys { id -> id in nextAvailableIds },
                catalogStatus = status,
            )
        }
    }

    override fun onVideoFrame(pc: RemotePcSession, frame: OverviewProtocol.FramePacket) {
        // Frames from any PC other than the selected one are ignored.
        if (released.get() || mutableState.value.selectedPcId != pc.id) return
        // Every codec name that does not normalise to h265 is treated as H264.
        val codec = if (OverviewProtocol.normalizeVideoCodec(frame.codec) == "h265") {
            VideoCodec.H265
        } else {
            VideoCodec.H264
        }
        mutableState.update {
            it.copy(
                phase = if (
                    it.streamInfo?.generation == frame.generation &&
                    it.phase == OverviewControlPhase.STREAMING
                ) {
                    OverviewControlPhase.STREAMING
                } else {
                    OverviewControlPhase.CONNECTED
                },
                streamInfo = StreamInfo(
                    codec = codec,
                    streamWidth = frame.streamWidth,
                    streamHeight = frame.streamHeight,
                    inputWidth = frame.inputWidth,
                    inputHeight = frame.inputHeight,
                    generation = frame.generation,
                ),
            )
        }
        // The frame is queued after streamInfo is updated, so the render callback compares against
        // the new generation.
        decoder.queue(frame)
    }

    override fun onPreviewFrame(pc: RemotePcSession, frame: OverviewProtocol.FramePacket) {
        if (released.get() || mutableState.value.pcs.none { it.id == pc.id }) return
        // The first decode reads only the dimensions, so a frame whose size differs from the
        // announced streamWidth and streamHeight is dropped without a full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(frame.payload, 0, frame.payload.size, bounds)
        if (bounds.outWidth != frame.streamWidth || bounds.outHeight != frame.streamHeight) return
        // Payloads that fail to decode are dropped.
        val bitmap = BitmapFactory.decodeByteArray(frame.payload, 0, frame.payload.size) ?: return
        mutableState.update { current ->
            if (current.pcs.none { it.id == pc.id }) current else {
                current.copy(previews = current.previews + (pc.id to bitmap))
            }
        }
    }

    override fun onPcAvailability(id: String, available: Boolean) {
        // Whether the selected PC is lost is computed before the update, from the current
        // selection.
        val disconnected = !available && mutableState.value.selectedPcId == id
        mutableState.update { current ->
            current.copy(
                pcs = current.pcs.map { if (it.id == id) it.copy(available = available) else it },
                details = if (
                    !available && current.pcs.any { it.id == id && it.available }
                ) {
                    current.details - id
                } else {
                    current.details
                },
                previews = if (available) current.previews else current.previews - id,
                selectedPcId = if (!available && current.selectedPcId == id) null else current.selectedPcId,
                streamInfo = if (available || current.selectedPcId != id) current.streamInfo else null,
            )
        }
        if (disconnected) decoder.clear()
    }

    override fun onError(message: String) {
        if (released.get()) return
        // The message is stored for a following FAILED state and also shown at once.
        pendingGatewayError = message
        mutableState.update { it.copy(errorMessage = message) }
    }

    // Sends button and key releases so nothing stays held on the PC; returns false if any send failed.
    private fun releaseHeldInput(pcId: String): Boolean {
        // Each command is tried on its own, so one failure does not stop the rest.
        var released = true
        RELEASE_BUTTON_COMMANDS.forEach { command ->
            if (runCatching { gateway.sendCommand(pcId, command) }.isFailure) released = false
        }
        val held = pressedKeys[pcId].orEmpty()
        (RELEASE_KEYS + held).forEach { key ->
            val command = RemoteCommandEncoder.key(key, false)
            if (runCatching { gateway.sendCommand(pcId, command) }.isSuccess) {
                pressedKeys[pcId]?.remove(key)
            } else {
                released = false
            }
        }
        if (pressedKeys[pcId]?.isEmpty() == true) pressedKeys.remove(pcId)
        return released
    }

    private companion object {
        /**
         * These are sent on every selectPc call, whatever the requested size.
         */
        const val DEFAULT_FPS = 30
        const val DEFAULT_PROFILE = "720p"
        const val START_FAILED_MESSAGE = "Overview Control을 시작하지 못했습니다."
        const val CONNECTION_FAILED_MESSAGE = "PC 연결이 종료되었습니다."

        /**
         * Built once and reused for every release.
         */
        val RELEASE_BUTTON_COMMANDS = listOf(
            RemoteCommandEncoder.left(false),
            RemoteCommandEncoder.right(false),
        )

        // Virtual keys for Shift, Ctrl, Alt and the left Windows key.
        val RELEASE_KEYS = setOf(16, 17, 18, 91)
    }
}
