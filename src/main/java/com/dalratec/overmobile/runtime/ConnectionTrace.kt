/*
 * Formats one-line connection trace records and passes each to a sink, which by default logs to
 * logcat at info level. Each ConnectionTrace instance takes an attempt number from a counter
 * shared across the process, so every record from one instance carries the same number. record
 * joins the time, product, attempt, step and result, and adds facts, a state name and an error
 * summary only when they are given. Error summaries list class names and the first in-app stack
 * frame of each cause, never exception messages. safeFailure wraps such a summary in an
 * IOException, and summarize later reuses that summary unchanged.
 */
package com.dalratec.overmobile.runtime

import android.util.Log
import java.io.IOException
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong

class ConnectionTrace(
    private val product: Product,
    private val sink: (String) -> Unit = LOGCAT,
) {
    /**
     * The first instance gets 1 because incrementAndGet runs before the read. Concurrent
     * constructions still get distinct numbers.
     */
    private val attempt = attempts.incrementAndGet()

    fun record(
        step: Step,
        result: Result,
        error: Throwable? = null,
        facts: Facts? = null,
        state: Enum<*>? = null,
    ) {
        // Any exception thrown by the sink or while building the line is swallowed, so a failing
        // trace never propagates into the connection code that called record.
        runCatching {
            sink(
                buildString {
                    append("time=").append(Instant.now())
                    append(" product=").append(product)
                    append(" attempt=").append(attempt)
                    append(" step=").append(step)
                    append(" result=").append(result)
                    facts?.let { append(" facts=").append(it) }
                    // Only the enum name is written, so a toString override on the state enum has
                    // no effect on the output.
                    state?.let { append(" state=").append(it.name) }
                    error?.let { append(' ').append(summarize(it)) }
                },
            )
        }
    }

    enum class Product { VIEW, DESK }

    enum class Step {
        VIEW_CONNECT_MAIN, VIEW_CONNECT_INPUT, VIEW_MAIN_AUTH, VIEW_INPUT_AUTH,
        VIEW_CONNECTED, VIEW_MAIN_READ, VIEW_FRAME_PARSE, VIEW_FRAME_VALIDATE,
        VIEW_FRAME_DELIVER, VIEW_FRAME_ACK, VIEW_EVENT_PARSE, VIEW_STREAM_RESET,
        VIEW_PONG_SEND, VIEW_INPUT_READ, VIEW_INPUT_ACK, VIEW_MODE_CHANGE,
        VIEW_ROUTE_REMOVED, VIEW_RUNTIME_REVOKED, VIEW_LOCAL_STOP, VIEW_ROUTE_EXPIRY,
        VIEW_RECEIVE_TIMEOUT, VIEW_INPUT_SEND, VIEW_INPUT_ACK_TIMEOUT, VIEW_INPUT_QUEUE,
        VIEW_RECORD_READ, VIEW_RECORD_DECRYPT, VIEW_RECORD_ENCRYPT, VIEW_RECORD_WRITE,
        VIEW_PACKET_LENGTH,
        DESK_APPROVAL_WAIT, DESK_APPROVED, DESK_MEDIA_INIT, DESK_MEDIA_OFFER,
        DESK_DIRECT_CONNECT, DESK_DIRECT_TCP, DESK_DIRECT_NOISE, DESK_HELLO_SEND,
        DESK_HOST_STATE_READ, DESK_HOST_STATE_PARSE, DESK_INPUT_TCP, DESK_INPUT_NOISE,
        DESK_DIRECT_CONNECTED, DESK_CONTROL_READ, DESK_CONTROL_PARSE, DESK_PONG_SEND,
        DESK_INPUT_SEND, DESK_INPUT_READ, DESK_INPUT_ACK, DESK_INPUT_QUEUE,
        DESK_INPUT_REJECTED, DESK_MEDIA_ANSWER, DESK_MEDIA_CONNECTION, DESK_MEDIA_ICE,
        DESK_MEDIA_SDP_CREATE, DESK_MEDIA_SDP_SET, DESK_MEDIA_TRACK, DESK_MEDIA_RENDER,
        DESK_MEDIA_FIRST_FRAME, DESK_RUNTIME_REVOKED, DESK_LOCAL_STOP
    }

    enum class Result { START, OK, UPDATE, FAILED, STOPPED }

    /**
     * Every field has a default, so callers set only what applies to a step and the rest print as
     * zero, false or true.
     */
    data class Facts(
        val clientSlot: Int = 0,
        val managerSlot: Int = 0,
        val routeEpoch: Long = 0,
        val generation: Long = 0,
        val mainPort: Int = 0,
        val inputPort: Int = 0,
        val lan: Boolean = false,
        val sequence: Long = 0,
        val previousSequence: Long = 0,
        val frameGeneration: Long = 0,
        val previousFrameGeneration: Long = 0,
        val streamRevision: Long = 0,
        val packetBytes: Int = 0,
        val receivedFrames: Long = 0,
        val streamMatches: Boolean = true,
        val modeMatches: Boolean = true,
    )

    companion object {
        const val TAG = "OverMobileConnection"
        private val attempts = AtomicLong()
        val LOGCAT: (String) -> Unit = { Log.i(TAG, it) }

        /**
         * The message is already summarized. If this exception is recorded or wrapped again,
         * summarize emits its summary rather than rebuilding it.
         */
        @JvmStatic
        fun safeFailure(
            step: Step,
            error: Throwable,
        ): IOException = SafeFailure("origin=$step ${summarize(error)}")

        private fun summarize(error: Throwable?): String {
            if (error is SafeFailure) return error.summary
            // Identity set guards against cyclic cause chains; at most six causes are listed.
            val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            return buildString {
                var current = error
                while (current != null && seen.size < 6 && seen.add(current)) {
                    // The first cause is prefixed error= and each later one causedBy=, because the
                    // builder is empty only on the first pass.
                    if (isNotEmpty()) append(" causedBy=") else append("error=")
                    if (current is SafeFailure) {
                        append(current.summary)
                    } else {
                        // An anonymous class has an empty simple name, so only its at= part, if
                        // any, identifies it.
                        append(current.javaClass.simpleName.filter { it.isLetterOrDigit() || it == '_' }.take(80))
                        current.stackTrace.firstOrNull {
                            it.className.startsWith("com.dalratec.overmobile.")
                        }?.let {
                            append(" at=")
                            append(
                                "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
                                    .filter { c -> c.isLetterOrDigit() || c in "._$:-" }
                                    .take(180),
                            )
                        }
                    }
                    current = current.cause
                }
            }
        }
    }

    /**
     * The constructor is private to ConnectionTrace, so outside code obtains instances only
     * through safeFailure.
     */
    private class SafeFailure(val summary: String) : IOException(summary)
}
