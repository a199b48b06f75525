/*
 * Queues input commands per stream and sends them as numbered packets, which the peer must
 * acknowledge in order. A single worker on the given executor does the sending. submit adds items
 * and starts drain when no worker is running. next gives each item the next sequence number and
 * moves it to pending, waiting while 32 packets are unacknowledged. acknowledge removes the oldest
 * pending packet. One lock guards all state, and every stop goes through finish, which closes the
 * sender once and fails all receipts it still holds.
 */
package com.dalratec.overmobile.control.internal

import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DirectInputSender(
    private val executor: Executor,
    private val send: (Packet) -> Unit,
    private val onFailure: (Failure) -> Unit,
) : AutoCloseable {
    enum class Failure { SEND, ACK_TIMEOUT, QUEUE_FULL }

    data class Packet(
        val streamId: String,
        val sequence: Long,
        val command: String?,
        val authority: Authority?,
    )

    /**
     * An item waiting for a sequence number; release builds one with a null command and null
     * authority.
     */
    private data class Queued(
        val streamId: String,
        val command: String?,
        val completion: CompletableFuture<Unit>?,
        val authority: Authority?,
    )

    /**
     * sentAt comes from System.nanoTime and is only compared for the oldest entry, to apply the
     * 2-second acknowledgement limit.
     */
    private data class Pending(
        val packet: Packet,
        val completion: CompletableFuture<Unit>?,
        val sentAt: Long,
    )

    data class Authority(val runtimeEpoch: String, val revision: Long)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val queued = ArrayDeque<Queued>()
    private val pending = ArrayDeque<Pending>()
    /**
     * Pre-incremented when used, so the first packet carries 1.
     */
    private var sequence = 0L
    /**
     * Keeps drain to at most one run at a time: submit sets it and next clears it once both queues
     * are empty.
     */
    private var workerRunning = false
    private var closed = false

    fun apply(
        streamId: String,
        command: String,
        authority: Authority,
        receipt: CompletableFuture<Unit>? = null,
    ) {
        submit(Queued(streamId, command, receipt, authority))
    }

    fun release(streamId: String): CompletableFuture<Unit> {
        val receipt = CompletableFuture<Unit>()
        submit(Queued(streamId, null, receipt, null))
        return receipt
    }

    /**
     * Futures and callbacks run after the lock is released, so their handlers cannot run while it
     * is held.
     */
    private fun submit(item: Queued) {
        var start = false
        var reject = false
        var full = false
        var replaced: CompletableFuture<Unit>? = null
        lock.withLock {
            if (closed) {
                reject = true
            } else {
                val tail = queued.peekLast()
                // A queued absolute move is superseded by a newer one for the same stream and authority.
                if (isMove(item.command) && tail != null &&
                    tail.streamId == item.streamId && tail.authority == item.authority && isMove(tail.command)
                ) {
                    replaced = queued.removeLast().completion
                    queued.addLast(item)
                } else if (queued.size >= MAX_QUEUED) {
                    full = true
                } else {
                    queued.addLast(item)
                }
                if (!full) {
                    changed.signalAll()
                    if (!workerRunning) {
                        workerRunning = true
                        start = true
                    }
                }
            }
        }
        if (reject || full) {
            item.completion?.completeExceptionally(closedError())
        }
        // The superseded move is never sent, so its receipt fails like any other dropped item's.
        replaced?.completeExceptionally(closedError())
        if (full) {
            finish(Failure.QUEUE_FULL)
        } else if (start) {
            try {
                // If the executor throws, workerRunning stays true, but finish has already closed
                // the sender, so no later submit needs a worker.
                executor.execute(::drain)
            } catch (_: Exception) {
                finish(Failure.SEND)
            }
        }
    }

    private fun drain() {
        try {
            while (true) {
                val packet = next() ?: return
                // close can run between next and send, so this re-check stops a packet from being
                // sent after shutdown.
                if (lock.withLock { closed }) return
                send(packet)
            }
        } catch (_: TimeoutException) {
            finish(Failure.ACK_TIMEOUT)
        } catch (_: Exception) {
            finish(Failure.SEND)
        }
    }

    private fun next(): Packet? { lock.withLock {
        while (true) {
            if (closed) return null
            val oldest = pending.peekFirst()
            // For example, an oldest packet sent 1.5 s ago leaves 0.5 s, which bounds the wait
            // below.
            val remaining = oldest?.let { ACK_TIMEOUT_NANOS - (System.nanoTime() - it.sentAt) }
            if (remaining != null && remaining <= 0) throw TimeoutException()
            if (queued.isNotEmpty() && pending.size < MAX_IN_FLIGHT) {
                val item = queued.removeFirst()
                // Sequence numbers must stay within 2^53 - 1.
                check(sequence < 9_007_199_254_740_991L)
                val packet = Packet(item.streamId, ++sequence, item.command, item.authority)
                pending.addLast(Pending(packet, item.completion, System.nanoTime()))
                return packet
            }
            if (queued.isEmpty() && pending.isEmpty()) {
                workerRunning = false
                return null
            }
            // Wakes on signals from submit, acknowledge or finish, and waits with no time limit
            // only when nothing is pending.
            if (remaining == null) changed.await() else changed.awaitNanos(remaining)
        }
    } }

    fun acknowledge(streamId: String, sequence: Long, applied: Boolean, discarded: Boolean = false) {
        val future = lock.withLock {
            val oldest = pending.peekFirst()
            // An acknowledgement must name exactly the oldest pending packet. A plain rejection is
            // accepted only for a command that has a receipt. Otherwise check throws, and nothing
            // is removed.
            check(!closed && oldest != null && oldest.packet.streamId == streamId &&
                oldest.packet.sequence == sequence && (applied || discarded ||
                    (oldest.packet.command != null && oldest.completion != null))) { "PC input receipt rejected." }
            pending.removeFirst()
            changed.signalAll()
            oldest.completion
        }
        if (applied) future?.complete(Unit) else future?.completeExceptionally(IllegalStateException("PC did not apply input."))
    }

    /**
     * Applies the same limit as next from the caller's thread, without waiting on the condition.
     */
    fun checkTimeout() {
        val expired = lock.withLock {
            val oldest = pending.peekFirst()
            !closed && oldest != null && System.nanoTime() - oldest.sentAt >= ACK_TIMEOUT_NANOS
        }
        if (expired) finish(Failure.ACK_TIMEOUT)
    }

    override fun close() = finish(null)

    /**
     * The closed flag makes this run only once. The finally block fails the collected receipts
     * even if onFailure throws.
     */
    private fun finish(failure: Failure?) {
        val pendingFutures = lock.withLock {
            if (closed) return
            closed = true
            val result = queued.mapNotNull { it.completion } + pending.mapNotNull { it.completion }
            queued.clear()
            pending.clear()
            changed.signalAll()
            result
        }
        try {
            failure?.let(onFailure)
        } finally {
            pendingFutures.forEach { it.completeExceptionally(closedError()) }
        }
    }

    /**
     * matches needs the whole string to fit, so "MOV:10,20" counts as a move but "MOV:10,20,5"
     * does not.
     */
    private fun isMove(command: String?): Boolean = command != null && command.matches(ABSOLUTE_MOVE)

    private fun closedError() = IllegalStateException("PC input stopped.")

    private companion object {
        const val MAX_IN_FLIGHT = 32
        const val MAX_QUEUED = 128
        val ACK_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(2)
        val ABSOLUTE_MOVE = Regex("MOV:[0-9]+,[0-9]+")
    }
}
