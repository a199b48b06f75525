/*
 * Checks and converts the JSON messages of a control settings protocol: video settings in both
 * directions, and input backend state messages into InputBackendState. Each reader first requires
 * an exact key set, then reads typed fields with strict helpers that throw
 * IllegalArgumentException on a wrong type, range or value. A caller therefore gets either a fully
 * checked object or an exception. The object holds no state, so its functions can be called in any
 * order.
 */
package com.dalratec.overmobile.control.internal

import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.InputBackendState
import com.dalratec.overmobile.control.PcInputBackend
import java.util.UUID
import org.json.JSONObject

internal object ControlSettingsProtocol {
    /**
     * Equals 2^53, the upper bound for requestSeq and revision.
     */
    private const val MAX_INTEGER = 9_007_199_254_740_992L

    /**
     * Extra and missing keys both fail, while key order does not matter.
     */
    fun keys(value: JSONObject, fields: Set<String>) = require(value.keys().asSequence().toSet() == fields)
    fun text(value: JSONObject, field: String): String =
        value.opt(field) as? String ?: throw IllegalArgumentException("Failed requirement.")
    /**
     * Only values stored as Int or Long pass, so a Double such as 30.0 or a string such as "30" is
     * rejected.
     */
    fun integer(value: JSONObject, field: String): Long = when (val number = value.opt(field)) {
        is Int -> number.toLong()
        is Long -> number
        else -> throw IllegalArgumentException("Settings integer rejected.") }
    /**
     * The text must survive a UUID parse and print unchanged, so uppercase text fails because
     * UUID.toString prints lowercase. Parse errors become false through getOrDefault.
     */
    fun identity(value: JSONObject, field: String): String = text(value, field).also { text ->
        require(runCatching { UUID.fromString(text).toString() == text }.getOrDefault(false)) }

    fun video(value: JSONObject): ControlVideoSettings {
        keys(value, setOf("resolution", "targetFps", "bitrateKbps", "previewFps"))
        val targetFps = integer(value, "targetFps")
        val bitrateKbps = integer(value, "bitrateKbps")
        val previewFps = integer(value, "previewFps")
        // The ranges are checked on Long before toInt, so the narrowing cannot overflow. For
        // example, previewFps 4 is rejected.
        require(targetFps in 1..60 && bitrateKbps in 300..50_000 && previewFps in 1..3)
        return ControlVideoSettings(text(value, "resolution"), targetFps.toInt(),
            bitrateKbps.toInt(), previewFps.toInt()) }
    fun videoJson(value: ControlVideoSettings): JSONObject = JSONObject()
        .put("resolution", value.resolution).put("targetFps", value.targetFps)
        .put("bitrateKbps", value.bitrateKbps).put("previewFps", value.previewFps)

    fun backend(value: JSONObject): InputBackendState {
        val status = text(value, "status")
        // These are the base keys; status-specific keys are added before the exact key check
        // below.
        val keys = mutableSetOf("status", "runtimeEpoch", "revision", "backend", "phase",
            "availability", "error")
        when (status) {
            "ok", "error" -> {
                keys.addAll(setOf("requestId", "requestSeq"))
                identity(value, "requestId")
                val requestSeq = integer(value, "requestSeq")
                // Sequences start at 1, while revision below may be 0.
                require(requestSeq in 1..MAX_INTEGER)
                if (status == "error") {
                    keys.add("code")
                    require(text(value, "code") in setOf("backend_unavailable",
                        "backend_busy", "backend_revision_changed", "backend_switch_failed",
                        "owner_replaced", "request_conflict", "request_stale")) }
            }
            "state" -> Unit
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        keys(value, keys)
        val runtimeEpoch = identity(value, "runtimeEpoch")
        val revision = integer(value, "revision")
        require(revision in 0..MAX_INTEGER)
        // Exactly one backend must match the wire name.
        val backend = PcInputBackend.entries.singleOrNull { it.wire == text(value, "backend") }
            ?: throw IllegalArgumentException("PC input backend rejected.")
        val phase = text(value, "phase")
        require(phase in setOf("ready", "switching", "failed"))
        val availability = value.opt("availability") as? JSONObject
            ?: throw IllegalArgumentException("Availability rejected.")
        keys(availability, setOf("software", "umdf"))
        val software = text(availability, "software")
        val umdf = text(availability, "umdf")
        require(software in setOf("ready", "unknown", "unavailable") &&
            umdf in setOf("ready", "unknown", "unavailable"))
        val error = text(value, "error")
        require(error in setOf("", "input_not_ready", "backend_switch_failed"))
        // A phase of failed must come with an error, and any other phase must have none; for
        // example, ready with input_not_ready is rejected.
        require((phase == "failed") == error.isNotEmpty())
        return InputBackendState(runtimeEpoch, revision, backend, phase, software, umdf, error,
            requestId = if (status == "state") null else text(value, "requestId"),
            requestSeq = if (status == "state") null else integer(value, "requestSeq")) }
}
