/*
 * Opens an overview signaling channel for a house runtime lease by checking the lease and
 * capabilities, obtaining transport and channel tickets, and running a websocket handshake. `open`
 * validates first, then `connectInitial` retries `openDelivery` with backoff while the lease stays
 * active and unexpired. `openDelivery` runs its steps in a fixed order: transport ready, channel
 * attach, attached reply, register, registered ack. The same `openDelivery` is handed to the
 * channel as its reconnect callback, so every reconnect repeats the full ticket and handshake
 * sequence. Any failure closes a partly opened socket.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class HouseOverviewClientSignalingClient(
    private val ticketGateway: HouseSignalingTicketGateway,
    private val connector: HouseSignalingConnector,
    private val parser: HouseContractParser,
    private val readerScope: CoroutineScope,
    private val readerDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val channelIdFactory: () -> String = { "overview-client-${UUID.randomUUID()}" },
    private val commandIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val handshakeTimeoutMillis: Long = 15_000,
    private val reconnectDelaysMillis: List<Long> = listOf(1_000, 2_000, 4_000, 8_000, 16_000, 30_000),
    private val prepareReceiptTimeoutMillis: Long = 15_000,
    private val elapsedRealtimeMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val now: () -> Instant = { HouseServerTime.now() },
) : HouseOverviewClientSignalingGateway {
    // Reconnect delays must be non-empty, positive, non-decreasing and capped at 30000 ms, because
    // the last entry is reused for every later attempt.
    init {
        require(handshakeTimeoutMillis > 0)
        require(reconnectDelaysMillis.isNotEmpty())
        require(reconnectDelaysMillis.all { it > 0 })
        require(reconnectDelaysMillis.zipWithNext().all { (left, right) -> right >= left })
        require(reconnectDelaysMillis.last() <= MAX_RECONNECT_DELAY_MILLIS)
        require(prepareReceiptTimeoutMillis > 0)
    }

    // Wraps the context's own lease in a snapshot, so the live lease starts out identical to the
    // context lease.
    override suspend fun open(context: HouseRuntimeContext): HouseOverviewClientChannel =
        open(context, HouseRuntimeLeaseSnapshot(context.lease))

    override suspend fun open(
        context: HouseRuntimeContext,
        runtimeLease: HouseRuntimeLeaseSnapshot,
    ): HouseOverviewClientChannel {
        // Any failed check throws IllegalArgumentException before a ticket is requested or a
        // socket is opened.
        require(context.lease.runtimeRole == parser.overviewRole)
        require(context.lease.status == "active")
        // The live lease must be the same lease and slot as the context lease, at an equal or
        // newer revision, still active and not yet expired.
        val liveLease = runtimeLease.current()
        require(liveLease.leaseId == context.lease.leaseId)
        require(liveLease.runtimeRole == context.lease.runtimeRole)
        require(liveLease.roleSlotIndex == context.lease.roleSlotIndex)
        require(liveLease.revision >= context.lease.revision)
        require(liveLease.status == "active")
        require(liveLease.expiresAt.isAfter(now()))
        (
            if (parser.overviewRole == "manager") {
                setOf("overview.manager.register", "overview.route.manage")
            } else {
                setOf("overview.client.register")
            }
        ).forEach { require(it in context.grantedCapabilities) }
        // The reconnect lambda calls `openDelivery` without this retry loop, and the channel
        // receives `reconnectDelaysMillis` separately.
        val delivery = connectInitial(context, runtimeLease)
        return HouseOverviewClientChannel(
            initialDelivery = delivery,
            deliveryFactory = { openDelivery(context) },
            parser = parser,
            readerScope = readerScope,
            readerDispatcher = readerDispatcher,
            commandIdFactory = commandIdFactory,
            runtimeLease = runtimeLease,
            reconnectDelaysMillis = reconnectDelaysMillis,
            prepareReceiptTimeoutMillis = prepareReceiptTimeoutMillis,
            elapsedRealtimeMillis = elapsedRealtimeMillis,
            now = now,
        )
    }

    private suspend fun connectInitial(
        context: HouseRuntimeContext,
        runtimeLease: HouseRuntimeLeaseSnapshot,
    ): HousePhysicalDelivery {
        // Indexes the delay list, clamped to its last entry: with six delays, attempt 7 uses index
        // 5, which is 30000 ms.
        var attempt = 0
        while (true) {
            try {
                return openDelivery(context)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                if (!isRetryableSignalingFailure(exception)) throw exception
                val leaseAtFailure = runtimeLease.current()
                // The wait is capped by the lease's remaining time: a 4000 ms base delay with 2500
                // ms left waits 2500 ms.
                val remainingMillis = Duration.between(now(), leaseAtFailure.expiresAt).toMillis()
                if (leaseAtFailure.status != "active" || remainingMillis <= 0) {
                    throw HouseNetworkException()
                }
                val baseDelay = reconnectDelaysMillis[attempt.coerceAtMost(reconnectDelaysMillis.lastIndex)]
                delay(minOf(baseDelay, remainingMillis))
                // The lease is checked again because it may have expired during the wait.
                if (!runtimeLease.current().expiresAt.isAfter(now())) {
                    throw HouseNetworkException()
                }
                attempt += 1
            }
        }
    }

    private suspend fun openDelivery(context: HouseRuntimeContext): HousePhysicalDelivery {
        // Both tickets are issued fresh on every call, including reconnects.
        val transportTicket = ticketGateway.issueTransportTicket()
        val channelTicket = ticketGateway.issueChannelTicket(
            authorizationId = context.authorizationId,
            leaseId = context.lease.leaseId,
        )
        require(transportTicket.kind == "transport")
        require(channelTicket.kind == "channel")
        require(transportTicket.websocketUrl == channelTicket.websocketUrl)
        require(channelTicket.authorizationId == context.authorizationId)
        require(channelTicket.leaseId == context.lease.leaseId)
        // The handshake must finish before either ticket expires: with 9000 ms and 20000 ms left
        // and the default 15000 ms timeout, the limit is 9000 ms.
        val remainingMillis = minOf(
            Duration.between(now(), transportTicket.expiresAt).toMillis(),
            Duration.between(now(), channelTicket.expiresAt).toMillis(),
        )
        if (remainingMillis <= 0) throw HouseNetworkException()
        val timeoutMillis = minOf(handshakeTimeoutMillis, remainingMillis)

        // The socket is held outside `withTimeout` so the catch blocks can close it after a
        // failure part-way through.
        var socket: HouseSignalingSocket? = null
        try {
            return withTimeout(timeoutMillis) {
                // `also` records the socket as soon as `connect` returns, so a timeout during any
                // later step still closes it.
                val opened = connector.connect(
                    websocketUrl = transportTicket.websocketUrl,
                    transportTicket = transportTicket.ticket,
                ).also { socket = it }
                parser.parseTransportReady(opened.receiveHandshakeMessage())

                val channelId = channelIdFactory()
                val registrationCommandId = commandIdFactory()
                require(channelId.matches(CHANNEL_ID))
                require(registrationCommandId.matches(COMMAND_ID))
                // Connecting and the transport handshake take time, so the channel ticket may have
                // expired since it was checked above.
                if (!channelTicket.expiresAt.isAfter(now())) throw HouseNetworkException()
                if (!opened.send(attachMessage(channelId, channelTicket.ticket))) {
                    throw HouseNetworkException()
                }
                // The parser checks the reply against this channel id, product session and lease.
                val attach = parser.parseChannelAttached(
                    json = opened.receiveHandshakeMessage(),
                    expectedChannelId = channelId,
                    expectedProductSessionId = context.productSessionId,
                    expectedLeaseId = context.lease.leaseId,
                )
                if (!opened.send(registerMessage(channelId, registrationCommandId))) {
                    throw HouseNetworkException()
                }
                // The registered ack is received and parsed last, and its result becomes the
                // channel's initial subscriptions.
                HousePhysicalDelivery(
                    attached = attach,
                    socket = opened,
                    registrationCommandId = registrationCommandId,
                    clientSlot = parser.parseRegisteredAck(
                        json = opened.receiveHandshakeMessage(),
                        expectedChannelId = channelId,
                        expectedCommandId = registrationCommandId,
                    ),
                )
            }
        } catch (exception: TimeoutCancellationException) {
            // This catch comes first because TimeoutCancellationException is a
            // CancellationException. A handshake timeout becomes a network error, not a
            // cancellation of the caller.
            socket?.close()
            throw HouseNetworkException()
        } catch (exception: CancellationException) {
            socket?.close()
            throw exception
        } catch (exception: Throwable) {
            socket?.close()
            throw exception
        }
    }

    /**
     * Receives one handshake message; any failure other than cancellation
     * is reported as a [HouseNetworkException].
     */
    private suspend fun HouseSignalingSocket.receiveHandshakeMessage(): String =
        try {
            // Turns any receive failure other than cancellation into HouseNetworkException, which
            // the handshake callers surface.
            receive()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            throw HouseNetworkException()
        }

    // Reveals the channel ticket's secret value into the attach message.
    private fun attachMessage(channelId: String, ticket: HouseSecret): String =
        JSONObject()
            .put("type", "channel.attach")
            .put("channelId", channelId)
            .put("ticket", ticket.reveal())
            .toString()

    // Nests an `overview.register` payload inside a `channel.message` envelope that carries the
    // channel id and the command id. The registered ack must echo that command id.
    private fun registerMessage(channelId: String, commandId: String): String =
        JSONObject()
            .put("type", "channel.message")
            .put("channelId", channelId)
            .put("commandId", commandId)
            .put(
                "message",
                JSONObject()
                    .put("type", "overview.register")
                    .put("ready", true),
            )
            .toString()
}
