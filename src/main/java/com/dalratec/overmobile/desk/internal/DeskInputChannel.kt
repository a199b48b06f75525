/*
 * Keeps one authenticated input connection to the desk, sends input events over it and reconnects
 * in the background when the connection drops. Each state change raises generation under gate.
 * Connects, sends, retires and status publishes all snapshot generation and give up once it has
 * moved, so superseded work can neither install a socket nor report a status. The io lock keeps
 * socket traffic from send and from connection setup apart, while gate guards the fields. start
 * may run only once, and not after close.
 */
package com.dalratec.overmobile.desk.internal

import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.desk.DeskInputStatus
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DeskInputChannel(
    private val scope: CoroutineScope,
    private val connect: (Int, ByteArray, Long, (Socket) -> Unit) -> DeskNoiseSocket,
    private val encode: (DeskInput, Long) -> ByteArray,
    private val nextId: () -> Long,
    private val changed: (DeskInputStatus) -> Unit,
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) : AutoCloseable {
    // Monitor guarding every mutable field below; the changed callback runs while it is held.
    private val gate = Any()
    // Held across each socket exchange, so a send and a connection setup never interleave on the
    // wire.
    private val io = ReentrantLock()

    private var port = 0
    private var key: ByteArray? = null
    private var channel: DeskNoiseSocket? = null
    // Raw socket of a handshake not yet committed, kept so permission or close can abort it.
    private var pending: Socket? = null
    private var recovery: Job? = null
    private var closed = false

    // Bumped on every state change so that stale attempts can detect they are outdated.
    private var generation = 0L
    // Connection tries shared by all recoveries; once it reaches two, recovery reports FAILED.
    private var attempts = 0
    // Elapsed time when the current channel went live, or zero when none is live.
    private var healthySince = 0L

    fun start(inputPort: Int, inputKey: ByteArray) {
        val attempt =
            synchronized(gate) {
                // Only one start is allowed, and none after close.
                check(key == null && !closed)
                key = inputKey.copyOf()
                port = inputPort
                generation += 1
                generation
            }
        if (inputPort == 0) {
            publish(attempt, DeskInputStatus.DENIED)
            return
        }
        try {
            open(attempt, releaseBarrier = false)
        } catch (error: IOException) {
            // Authentication and protocol errors end in FAILED; other IOExceptions retry after a
            // one-second pause.
            if (terminal(error)) publish(attempt, DeskInputStatus.FAILED) else recover(attempt, delayFirst = true)
        }
    }

    fun permission(inputPort: Int) {
        val attempt =
            synchronized(gate) {
                // A repeated port is ignored, so an unchanged permission keeps a working
                // connection.
                if (closed || port == inputPort) return
                port = inputPort
                // A new port gets a fresh retry budget and drops both the live and the half-open
                // socket.
                attempts = 0
                healthySince = 0L
                channel?.close()
                channel = null
                pending?.close()
                pending = null
                generation += 1
                generation
            }
        if (inputPort == 0) {
            // Port zero also makes current false, so any open the cancelled recovery still
            // attempts fails.
            synchronized(gate) { recovery?.cancel() }
            publish(attempt, DeskInputStatus.DENIED)
        } else {
            recover(attempt, delayFirst = false)
        }
    }

    fun reset() {
        // Snapshot taken so retire acts only if neither generation nor channel has changed since.
        val active = synchronized(gate) { generation to channel }
        active.second?.let { retire(active.first, it, reconnect = true) }
    }

    fun send(event: DeskInput): DeskInputAck {
        val deadline = DeskNoiseSocket.deadlineAfter(2_000L)
        // If the socket stays busy past the two-second budget, the connection is treated as stuck
        // and torn down for reconnect.
        if (!io.tryLock(DeskNoiseSocket.remainingMillis(deadline).toLong(), TimeUnit.MILLISECONDS)) {
            reset()
            throw DeskInputUnavailableException()
        }
        try {
            var active: Pair<Long, DeskNoiseSocket>? = null
            try {
                active =
                    synchronized(gate) {
                        if (closed) throw DeskInputUnavailableException()
                        val attempt = generation
                        val socket = channel ?: throw DeskInputUnavailableException()
                        attempt to socket
                    }
                val socket = active.second
                val acknowledgement = exchange(socket, event, deadline)
                synchronized(gate) {
                    // A retire, permission change or close during the exchange discards the reply
                    // even though it arrived.
                    if (closed || generation != active.first || channel !== socket) {
                        throw DeskInputUnavailableException()
                    }
                }
                if (!acknowledgement.accepted) {
                    // A rejection drops the connection. Only input_device_failed reconnects, any
                    // other rejection reports DENIED, and the ack is still returned.
                    retire(active.first, socket, reconnect = acknowledgement.detail == "input_device_failed")
                }
                return acknowledgement
            } catch (caught: IOException) {
                // Also catches the unavailable exceptions thrown above; retire ignores those
                // because active is null or no longer current.
                active?.let { retire(it.first, it.second, reconnect = !terminal(caught)) }
                throw DeskInputUnavailableException()
            }
        } finally {
            io.unlock()
        }
    }

    private fun exchange(
        socket: DeskNoiseSocket,
        event: DeskInput,
        deadline: Long,
    ): DeskInputAck {
        // Each request carries a fresh id, and ack matches the reply against it.
        val id = nextId()
        socket.send(encode(event, id), deadline)
        // An early end of stream is an ordinary IOException, so it leads to a reconnect.
        val line = socket.readLine(deadline) ?: throw EOFException("Desk input receipt ended.")
        return DeskDirectProtocol.ack(DeskDirectProtocol.parse(line), id)
    }

    private fun retire(attempt: Long, socket: DeskNoiseSocket, reconnect: Boolean) {
        val next =
            synchronized(gate) {
                if (closed || generation != attempt || channel !== socket) return
                socket.close()
                channel = null
                // A connection that lived at least five seconds refunds the retry budget: live at
                // 10_000 and retired at 16_000 gives 6_000, so attempts becomes zero.
                if (healthySince != 0L && elapsedMillis() - healthySince >= 5_000L) attempts = 0
                healthySince = 0L
                generation += 1
                generation
            }
        if (reconnect) recover(next, delayFirst = true) else publish(next, DeskInputStatus.DENIED)
    }

    private fun recover(attempt: Long, delayFirst: Boolean) {
        val job =
            synchronized(gate) {
                if (!current(attempt)) return
                val previous = recovery
                // Lazy start stores the job in recovery before it can run, so a later recover
                // always finds it to cancel.
                scope.launch(start = CoroutineStart.LAZY) {
                    // Waits for the earlier loop to stop, so two loops never open connections at
                    // once.
                    previous?.cancelAndJoin()
                    publish(attempt, DeskInputStatus.RECOVERING)
                    if (delayFirst) {
                        delay(1_000L)
                    }
                    while (isActive) {
                        val allowed = synchronized(gate) {
                            if (!current(attempt)) return@launch
                            if (attempts >= 2) return@synchronized false
                            attempts += 1
                            true
                        }
                        if (!allowed) {
                            publish(attempt, DeskInputStatus.FAILED)
                            return@launch
                        }
                        try {
                            open(attempt, releaseBarrier = true)
                            return@launch
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: IOException) {
                            if (terminal(error)) {
                                publish(attempt, DeskInputStatus.FAILED)
                                return@launch
                            }
                            // A stale attempt's DeskInputUnavailableException also lands here; the
                            // next pass then exits at the current check.
                            delay(1_000L)
                        }
                    }
                }.also { recovery = it }
            }
        // Also published before start, so the status changes even if a newer recovery cancels this
        // job before its body runs.
        publish(attempt, DeskInputStatus.RECOVERING)
        job.start()
    }

    private fun current(attempt: Long): Boolean = !closed && generation == attempt && port > 0

    private fun open(
        attempt: Long,
        releaseBarrier: Boolean,
    ) {
        val target =
            synchronized(gate) {
                if (!current(attempt)) throw DeskInputUnavailableException()
                // The key is copied, so this copy can be wiped after connecting without touching
                // the stored key.
                port to checkNotNull(key).copyOf()
            }
        var socket: DeskNoiseSocket? = null
        var candidate: Socket? = null
        var committed = false
        val deadline = DeskNoiseSocket.deadlineAfter(4_000L)
        var failure: Throwable? = null
        try {
            // Waits for any in-flight send to finish first. A timeout or interruption is kept as
            // failure, and unlock is then skipped because the lock was never taken.
            if (!io.tryLock(DeskNoiseSocket.remainingMillis(deadline).toLong(), TimeUnit.MILLISECONDS)) {
                throw SocketTimeoutException("Desk previous input cleanup timed out.")
            }
        } catch (error: Throwable) {
            failure = error
        }
        if (failure == null) {
            try {
                synchronized(gate) { if (!current(attempt)) throw DeskInputUnavailableException() }
                socket =
                    connect(target.first, target.second, deadline, { borrowed ->
                        synchronized(gate) {
                            if (!current(attempt)) {
                                borrowed.close()
                                throw DeskInputUnavailableException()
                            }
                            candidate = borrowed
                            pending = borrowed
                        }
                    })
                synchronized(gate) { if (!current(attempt)) throw DeskInputUnavailableException() }
                // Release any input still held by the previous connection before going live.
                if (releaseBarrier) {
                    val acknowledgement = exchange(checkNotNull(socket), DeskInput.ReleaseAll, deadline)
                    if (!acknowledgement.accepted) {
                        // Device failure stays a plain IOException so recovery retries; any other
                        // rejection becomes an authentication error, which terminal treats as
                        // final.
                        if (acknowledgement.detail == "input_device_failed") {
                            throw IOException("Desk input device is unavailable.")
                        }
                        throw DeskAuthenticationException("Desk input release was rejected.")
                    }
                }
                synchronized(gate) {
                    if (!current(attempt)) throw DeskInputUnavailableException()
                    channel = socket
                    pending = null
                    healthySince = elapsedMillis()
                    committed = true
                    // changed is called directly because current was just checked under the same
                    // lock.
                    changed(DeskInputStatus.READY)
                }
            } catch (error: Throwable) {
                failure = error
            }
            try {
                io.unlock()
            } catch (error: Throwable) {
                failure = error
            }
        }
        val error = failure
        if (error == null) {
            target.second.fill(0)
            synchronized(gate) {
                if (pending === candidate) pending = null
            }
            return
        }
        target.second.fill(0)
        // Before commit, the sockets belong to this call and are closed on any failure; after
        // commit, channel owns them.
        if (!committed) {
            socket?.close()
            candidate?.close()
        }
        synchronized(gate) {
            // Clears pending only if it still holds this attempt's socket, leaving a newer
            // attempt's socket alone.
            if (pending === candidate) pending = null
        }
        throw error
    }

    private fun publish(
        attempt: Long,
        value: DeskInputStatus,
    ) = synchronized(gate) {
        if (!closed && generation == attempt) {
            changed(value)
        }
    }

    private fun terminal(error: IOException): Boolean =
        error is DeskAuthenticationException || error is DeskProtocolException

    override fun close() {
        synchronized(gate) {
            if (closed) return
            closed = true
            // Raising generation makes every in-flight open, send, retire and recovery fail its
            // current check.
            generation += 1
            channel?.close()
            channel = null
            pending?.close()
            pending = null
            key?.fill(0)
            key = null
            recovery?.cancel()
        }
    }
}
