package com.dalratec.overmobile.desk.internal

import com.dalratec.overmobile.desk.DeskInput
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire format of the direct Desk session: Noise keys and prologue, and the JSON lines sent over
 * the control and input channels. Every line is one JSON object with a "kind" and snake_case keys.
 */
internal object DeskDirectProtocol {
    val prologue: ByteArray = "overhouse-desk-direct/v1".toByteArray(Charsets.US_ASCII)

    // Each key is HMAC-SHA256 of a fixed label under the secret, so both keys are 32 bytes.
    fun controlPsk(auth: String): ByteArray = hmac(auth.toByteArray(Charsets.UTF_8), "overhouse-desk-direct-control/v1")

    fun inputPsk(token: ByteArray): ByteArray = hmac(token, "overhouse-desk-direct-input/v1")

    // The host knows the session by House's request id.
    fun sessionId(requestId: String): String = requestId

    // Proves knowledge of the connection authorization on every input line without sending it.
    fun sessionToken(sessionId: String, auth: String): String =
        base64(hmac(auth.toByteArray(Charsets.UTF_8), "overhouse-desk-direct-session/v1\n$sessionId"))

    fun hello(
        sessionId: String,
        controllerCode: String,
        offer: DeskMediaOffer,
        token: ByteArray,
        path: String,
        helloId: String,
    ): ByteArray = line(
        JSONObject()
            .put("kind", "direct_hello")
            .put("session_id", sessionId)
            .put("controller_code", controllerCode)
            .put("offer_sdp", offer.sdp)
            .put("media_port", offer.mediaPort)
            // Left out when there is no shared address.
            .putOpt("shared_media_port", offer.sharedMediaPort)
            .put("input_token", base64(token))
            .put("path", path)
            .put("hello_id", helloId),
    )

    fun input(
        event: DeskInput,
        eventId: Long,
        timestampNs: Long,
        sessionId: String,
        sessionToken: String,
    ): ByteArray {
        val message = JSONObject()
            .put("kind", "direct_input")
            .put("session_id", sessionId)
            .put("session_token", sessionToken)
            .put("event_id", eventId)
            .put("timestamp_ns", timestampNs)
        when (event) {
            is DeskInput.MouseMove -> message.put("type", "mouse_move")
                .put("x", event.x).put("y", event.y)
                .put("screen_width", event.screenWidth).put("screen_height", event.screenHeight)
            is DeskInput.MouseButton -> message.put("type", "mouse_button")
                .put("button", event.button).put("pressed", event.pressed)
                .put("x", event.x).put("y", event.y)
                .put("screen_width", event.screenWidth).put("screen_height", event.screenHeight)
            is DeskInput.MouseWheel -> message.put("type", "mouse_wheel")
                .put("delta", event.delta).put("axis", event.axis)
                .put("x", event.x).put("y", event.y)
                .put("screen_width", event.screenWidth).put("screen_height", event.screenHeight)
            is DeskInput.Keyboard -> message.put("type", "keyboard")
                .put("vk", event.vk).put("pressed", event.pressed).put("scan_code", event.scanCode)
                .put("extended", event.extended).put("repeat", event.repeat)
            DeskInput.ReleaseAll -> message.put("type", "release_all")
        }
        return line(message)
    }

    fun switchSharedMedia(
        sequence: Long,
        sessionId: String,
        sessionToken: String,
        useId: String,
        offer: DeskMediaOffer,
    ): ByteArray = line(
        JSONObject()
            .put("kind", "direct_switch_shared_media")
            .put("request_id", sequence)
            .put("session_id", sessionId)
            .put("session_token", sessionToken)
            .put("use_id", useId)
            .put("offer_sdp", offer.sdp)
            .put("shared_media_port", checkNotNull(offer.sharedMediaPort)),
    )

    fun pong(ping: JSONObject): ByteArray =
        line(JSONObject().put("kind", "direct_heartbeat_pong").put("ping_id", ping.opt("ping_id")))

    /**
     * Strict UTF-8 and one JSON object per line; anything else is a protocol error.
     */
    fun parse(bytes: ByteArray): JSONObject = try {
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        JSONObject(text)
    } catch (error: Exception) {
        throw DeskProtocolException("Desk message is invalid.", error)
    }

    /**
     * The host echoes the path it was reached on, so a state meant for another path is refused.
     */
    fun hostState(message: JSONObject, path: String): DeskHostState = checked {
        require(message.getString("kind") == "direct_host_state" && message.getString("control_path") == path)
        val monitors = message.optJSONArray("monitors") ?: JSONArray()
        val state = DeskHostState(
            mediaAnswerSdp = message.getString("media_answer_sdp"),
            inputAllowed = message.getBoolean("input_allowed"),
            remoteWidth = message.getInt("remote_width"),
            remoteHeight = message.getInt("remote_height"),
            // 0 means the host allows no input connection.
            inputPort = message.getInt("input_port"),
            selectedMonitor = message.getInt("selected_monitor"),
            monitors = (0 until monitors.length()).map { index ->
                val monitor = monitors.getJSONObject(index)
                DeskMonitor(
                    index = monitor.getInt("index"),
                    left = monitor.getInt("left"),
                    top = monitor.getInt("top"),
                    width = monitor.getInt("width"),
                    height = monitor.getInt("height"),
                    label = monitor.getString("label"),
                    primary = monitor.getBoolean("primary"),
                )
            },
            controlPath = path,
        )
        require(state.remoteWidth in 1..16_384 && state.remoteHeight in 1..16_384 && state.inputPort in 0..65_535)
        state
    }

    fun ack(message: JSONObject, eventId: Long): DeskInputAck = checked {
        // An ack for any other event means the lockstep was lost.
        require(message.getString("kind") == "direct_input_ack" && message.getLong("event_id") == eventId)
        DeskInputAck(eventId, message.getBoolean("accepted"), message.optString("detail"))
    }

    fun sharedMediaAnswer(acknowledgement: JSONObject, sequence: Long): String = checked {
        require(acknowledgement.getLong("request_id") == sequence)
        acknowledgement.getString("media_answer_sdp").also { require(it.isNotBlank()) }
    }

    private fun <T> checked(block: () -> T): T = try {
        block()
    } catch (error: Exception) {
        throw DeskProtocolException("Desk message is invalid.", error)
    }

    private fun line(message: JSONObject): ByteArray = (message.toString() + "\n").toByteArray(Charsets.UTF_8)

    private fun base64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hmac(key: ByteArray, label: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(label.toByteArray(Charsets.UTF_8))
    }
}
