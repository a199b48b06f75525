/*
 * Builds outgoing control events and strictly checks incoming packets on the direct channel.
 * Outgoing events are "JSON:" plus one JSON object. Incoming packets are either such events or
 * "FRAME:" packets, where a JSON header runs up to the first '|' and binary payload follows. Both
 * incoming paths use exactObject and readObject for strict parsing, then keys for an exact key
 * match, then string, integer and id for field checks. Any violation throws instead of returning a
 * partial result.
 */
package com.dalratec.overmobile.control.internal

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject
import org.json.JSONTokener

object IndependentControlProtocol {
    data class Frame(
        val streamId: String,
        val mode: String,
        val generation: Long,
        val sequence: Long,
        val decoded: OverviewProtocol.FramePacket,
    )

    fun encode(type: String, vararg fields: Pair<String, Any>): ByteArray {
        /**
         * "type" is put first, so a field keyed "type" overwrites it.
         */
        val payload = JSONObject().put("type", type)
        fields.forEach { (key, value) -> payload.put(key, value) }
        return "JSON:".toByteArray(Charsets.UTF_8) + payload.toString().toByteArray(Charsets.UTF_8)
    }

    fun json(packet: ByteArray): JSONObject {
        // The packet may be at most 131,072 bytes. On a packet shorter than five bytes, take(5)
        // yields fewer bytes, so the prefix check fails.
        require(packet.size <= 128 * 1_024 && packet.take(5).toByteArray().contentEquals("JSON:".toByteArray()))
        val event = exactObject(packet.copyOfRange(5, packet.size))
        // This first pass only chooses the exact key set for each event type, so an unknown type
        // throws before any field is read.
        val fields = when (string(event, "type")) {
            "ping" -> setOf("type", "sequence")
            "peer.info" -> setOf("type", "name", "platform")
            "stream.settings" -> setOf("type", "settings")
            "stream.configured" -> setOf("type", "requestId", "status", "code", "settings")
            "input.backend.state" -> setOf("type", "state")
            "input.result" -> setOf("type", "streamId", "sequence", "status")
            "stream.reset" -> setOf("type", "mode", "streamId")
            else -> error("Direct event rejected.")
        }
        keys(event, fields)
        // This second pass validates values only; its results are discarded, and only the
        // exceptions it throws matter.
        when (string(event, "type")) {
            "ping" -> integer(event, "sequence")
            "peer.info" -> {
                require(string(event, "name").length in 1..255)
                require(string(event, "platform") == "windows")
            }
            "stream.settings" -> ControlSettingsProtocol.video(event.getJSONObject("settings"))
            "stream.configured" -> {
                ControlSettingsProtocol.identity(event, "requestId")
                ControlSettingsProtocol.video(event.getJSONObject("settings"))
                // Status and code are checked as a pair: "applied" must come with its one fixed
                // code, and "failed" only with "profile_unavailable".
                require(string(event, "status") to string(event, "code") in setOf("applied" to "", "failed" to "profile_unavailable"))
            }
            "input.backend.state" -> ControlSettingsProtocol.backend(event.getJSONObject("state"))
            "input.result" -> {
                id(event, "streamId")
                integer(event, "sequence")
                require(string(event, "status") in setOf("applied", "discarded", "failed"))
            }
            "stream.reset" -> {
                id(event, "streamId")
                require(string(event, "mode") in setOf("preview", "control"))
            }
        }
        return event
    }

    fun frame(packet: ByteArray): Frame {
        // Allows 7 bytes up to 16,777,216 bytes, which leaves room for the 6-byte prefix and at
        // least one more byte.
        require(packet.size in 7..16 * 1_024 * 1_024 && packet.copyOfRange(0, 6).contentEquals("FRAME:".toByteArray()))
        // The first '|' ends the header, so a '|' inside a header string cuts the header short,
        // and it then fails the strict parse.
        val separator = packet.indexOf('|'.code.toByte())
        // The header may be at most 8,192 bytes, and at least one payload byte must follow the
        // separator.
        require(separator in 7..(8 * 1_024) && separator < packet.lastIndex)
        val header = exactObject(packet.copyOfRange(6, separator))
        keys(header, setOf("streamId", "mode", "codec", "w", "h", "in_w", "in_h", "kf", "generation", "sequence"))
        val streamId = id(header, "streamId")
        val mode = string(header, "mode")
        val codec = string(header, "codec")
        require(
            (mode == "preview" && codec in setOf("jpeg", "webp")) ||
                (mode == "control" && codec in setOf("h264", "h265")),
        )
        // Each dimension must lie in 1..16,384.
        val width = integer(header, "w", 16_384).toInt()
        val height = integer(header, "h", 16_384).toInt()
        val inputWidth = integer(header, "in_w", 16_384).toInt()
        val inputHeight = integer(header, "in_h", 16_384).toInt()
        // Caps the pixel area: 8,192 × 4,096 = 33,554,432 passes, but 16,384 × 16,384 =
        // 268,435,456 fails.
        require(width.toLong() * height <= 33_554_432L)
        val keyframe = header.get("kf")
        require(keyframe is Boolean)
        // Capping generation at Int.MAX_VALUE keeps the later toInt lossless, while sequence keeps
        // the full positive range.
        val generation = integer(header, "generation", Int.MAX_VALUE.toLong())
        val sequence = integer(header, "sequence")
        val headerType = if (mode == "control") "VID:" else if (codec == "webp") "IMGW:" else "IMG:"
        val decoded = OverviewProtocol.FramePacket(
            headerType,
            codec,
            header,
            packet.copyOfRange(separator + 1, packet.size),
            width,
            height,
            inputWidth,
            inputHeight,
            keyframe,
            generation.toInt(),
        )
        return Frame(streamId, mode, generation, sequence, decoded)
    }

    fun string(value: JSONObject, key: String): String = value.get(key) as? String ?: error("Direct string rejected.")

    /**
     * Accepts only JSON integers in 1..maximum; strings such as "5", zero and negatives all throw.
     * The default maximum is 2^53 − 1, the largest integer a double holds exactly.
     */
    fun integer(value: JSONObject, key: String, maximum: Long = 9_007_199_254_740_991L): Long {
        val number = when (val raw = value.get(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> error("Direct integer rejected.")
        }
        require(number in 1L..maximum)
        return number
    }

    private fun id(value: JSONObject, key: String): String = string(value, key).also {
        require(Regex("[A-Za-z0-9._:-]{1,128}").matches(it))
    }

    private fun keys(value: JSONObject, expected: Set<String>) {
        // Set equality means a missing key and an extra key both fail.
        require(value.keys().asSequence().toSet() == expected)
    }

    // Strict parse: the whole input must be a single JSON object with nothing after it.
    private fun exactObject(bytes: ByteArray): JSONObject {
        // REPORT makes malformed UTF-8 throw instead of silently becoming replacement characters.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val tokens = JSONTokener(text)
        require(tokens.nextClean() == '{')
        val parsed = readObject(tokens, 0)
        require(tokens.nextClean() == '\u0000')
        return parsed
    }

    // Rejects duplicate keys, nesting deeper than four levels and values other than
    // strings, booleans, integers and nested objects.
    private fun readObject(tokens: JSONTokener, depth: Int): JSONObject {
        // Depth 0 is the top object, so a value nested five objects down reaches depth 5 and
        // throws.
        require(depth <= 4)
        val result = JSONObject()
        if (tokens.nextClean() == '}') return result
        tokens.back()
        while (true) {
            // Keys must be quoted; the tokener is stepped back so nextValue reads the whole
            // string.
            require(tokens.nextClean() == '"')
            tokens.back()
            val key = tokens.nextValue() as? String ?: error("Direct key rejected.")
            require(!result.has(key) && tokens.nextClean() == ':')
            // Nested objects go through this method again, so the duplicate and depth rules also
            // apply inside them. Arrays, nulls and fractional numbers come from nextValue and fail
            // the type check below.
            val value = if (tokens.nextClean() == '{') readObject(tokens, depth + 1) else {
                tokens.back()
                tokens.nextValue()
            }
            require(
                value is String ||
                    value is Boolean ||
                    value is Int ||
                    value is Long ||
                    value is JSONObject,
            )
            result.put(key, value)
            // A trailing comma before '}' passes this step but then fails the quote check at the
            // top of the loop.
            when (tokens.nextClean()) {
                ',' -> Unit
                '}' -> return result
                else -> error("Direct object rejected.")
            }
        }
    }
}
