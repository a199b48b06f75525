/*
 * Opens and re-opens a peer runtime's desk signaling session, and holds helpers shared with the
 * rest of the desk code. open checks the lease and capability, then connectInitial retries
 * openDelivery with backoff; the resulting session gets openDelivery as its reconnect step.
 * openDelivery fetches both tickets, bounds the handshake by the shorter of the timeout and the
 * remaining ticket life, and closes the socket on any failure. The top-level functions build
 * command envelopes, validate version-4 command IDs, map ended reasons to displayable errors,
 * classify retryable failures and compare approvals.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Opens the desk channel of a peer runtime: a transport ticket and a desk channel ticket, then the
 * websocket handshake (transport ready, channel attach, attached reply, register, registered ack
 * with this device's Desk ID). The same handshake serves every reconnect of the session.
 */
internal class HouseDeskSignalingClient(
    private val ticketGateway: HouseSignalingTicketGateway,
    private val api: HouseDeskTicketGateway,
    private val connector: HouseSignalingConnector,
    private val scope: CoroutineScope,
    private val contract: HouseDeskSignalingContract = HouseDeskSignalingContract(),
    private val channelIdFactory: () -> String = { "overdesk-${UUID.randomUUID()}" },
    private val commandIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val handshakeTimeoutMillis: Long = 15_000,
    private val reconnectDelaysMillis: List<Long> = listOf(1_000, 2_000, 4_000, 8_000, 16_000, 30_000),
    private val now: () -> Instant = { HouseServerTime.now() },
) : HouseDeskSignalingGateway {
    override suspend fun open(
        context: HouseRuntimeContext,
        runtimeLease: HouseRuntimeLeaseSnapshot,
    ): HouseDeskSignalingSession {
        // Checked before any ticket is requested: a live peer lease of this runtime that may ask
        // for connections.
        val liveLease = runtimeLease.current()
        require(context.lease.runtimeRole == "peer" && context.lease.status == "active")
        // The snapshot may have moved on to a later revision of the same lease, but it may not be
        // older or belong to another lease; for example, context revision 3 with live revision 4
        // passes, live revision 2 fails.
        require(liveLease.leaseId == context.lease.leaseId && liveLease.revision >= context.lease.revision)
        require(liveLease.expiresAt.isAfter(now()))
        require("overdesk.connection.request" in context.grantedCapabilities)
        // The reconnect lambda calls openDelivery directly, so reconnects skip both these lease
        // checks and connectInitial's retry loop.
        return HouseDeskConnectionSession(
            initial = connectInitial(context, runtimeLease),
            reconnect = { openDelivery(context) },
            runtimeLease = runtimeLease,
            scope = scope,
            contract = contract,
            now = now,
            reconnectDelaysMillis = reconnectDelaysMillis,
        )
    }

    // Retries with backoff while the failure is retryable, each wait capped by the lease's time left.
    private suspend fun connectInitial(
        context: HouseRuntimeContext,
        runtimeLease: HouseRuntimeLeaseSnapshot,
    ): HouseDeskDelivery {
        // Example backoff: attempt 0 waits 1000 ms, attempt 7 uses index min(7, 5) = 5, so 30000
        // ms, and with 12 s left on the lease that wait shrinks to 12000 ms.
        var attempt = 0
        while (true) {
            try {
                return openDelivery(context)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                if (!retryableDeskFailure(exception)) throw exception
                // The lease is read again on each retry, so a lease that expires while waiting
                // stops further attempts with HouseNetworkException.
                val remainingMillis = Duration.between(now(), runtimeLease.current().expiresAt).toMillis()
                if (remainingMillis <= 0) throw HouseNetworkException()
                delay(minOf(reconnectDelaysMillis[minOf(attempt, reconnectDelaysMillis.lastIndex)], remainingMillis))
                attempt += 1
            }
        }
    }

    private suspend fun openDelivery(context: HouseRuntimeContext): HouseDeskDelivery {
        // Both tickets are fresh on every call, reconnects included.
        val transportTicket = ticketGateway.issueTransportTicket()
        val channelTicket = api.issue(context)
        // One socket carries both tickets, so the transport ticket must point at the same
        // websocket URL as the desk channel ticket.
        require(transportTicket.kind == "transport")
        require(transportTicket.websocketUrl == channelTicket.ticket.websocketUrl)
        // Example: 40 s left on the transport ticket and 10 s on the channel ticket gives 10000
        // ms, and the handshake timeout becomes min(15000, 10000) = 10000 ms.
        val remainingMillis = minOf(
            Duration.between(now(), transportTicket.expiresAt).toMillis(),
            Duration.between(now(), channelTicket.ticket.expiresAt).toMillis(),
        )
        if (remainingMillis <= 0) throw HouseNetworkException()
        // Kept outside withTimeout so that both catch blocks can close a socket that was opened
        // before the failure.
        var socket: HouseSignalingSocket? = null
        try {
            return withTimeout(minOf(handshakeTimeoutMillis, remainingMillis)) {
                val opened = connector.connect(transportTicket.websocketUrl, transportTicket.ticket).also { socket = it }
                // The first frame must be the transport-ready message before anything is sent on
                // the channel.
                HouseSignalingContractParser(now).parseTransportReady(opened.receive())
                val channelId = channelIdFactory()
                val registrationCommandId = commandIdFactory()
                // Output from the injected factories is validated before it goes on the wire, so a
                // factory producing a malformed channel or command ID fails here.
                require(CHANNEL_ID.matches(channelId))
                validateDeskUuid4(registrationCommandId)
                val attach = JSONObject()
                    .put("type", "channel.attach")
                    .put("channelId", channelId)
                    .put("ticket", channelTicket.ticket.ticket.reveal())
                // A false return from send is treated as a network failure, which
                // retryableDeskFailure counts as retryable.
                if (!opened.send(attach.toString())) throw HouseNetworkException()
                // The attached reply must echo this channel ID, product overdesk, role peer, and
                // the session and lease IDs of this context.
                parseHouseContract {
                    val attached = objectValue(opened.receive())
                    attached.requireExactKeys("type", "channelId", "product", "role", "sessionId", "leaseId")
                    attached.requireString("type", "channel.attached")
                    attached.requireString("channelId", channelId)
                    attached.requireString("product", "overdesk")
                    attached.requireString("role", "peer")
                    attached.requireString("sessionId", context.productSessionId)
                    attached.requireString("leaseId", context.lease.leaseId)
                }
                if (!opened.send(houseDeskCommand(channelId, registrationCommandId, JSONObject().put("type", "overdesk.register")))) {
                    throw HouseNetworkException()
                }
                // The registered ack is consumed here; the session refuses one later.
                val registered = contract.message(opened.receive(), channelId)
                // The ack must be an Event answering this registration command and carrying
                // Registered for the Desk ID named in the channel ticket; anything else is a
                // contract failure, which retryableDeskFailure does not retry.
                if (
                    registered !is HouseDeskMessage.Event ||
                    registered.commandId != registrationCommandId ||
                    registered.event != HouseDeskEvent.Registered(channelTicket.deskId)
                ) {
                    throw HouseContractException()
                }
                HouseDeskDelivery(opened, channelId, channelTicket.deskId)
            }
        } catch (exception: TimeoutCancellationException) {
            socket?.close()
            throw HouseNetworkException()
        } catch (exception: Throwable) {
            // Other failures close the socket and propagate unchanged, so their retryability is
            // judged by the caller.
            socket?.close()
            throw exception
        }
    }
}

/**
 * A desk command in the signaling channel's channel.message envelope.
 */
internal fun houseDeskCommand(channelId: String, commandId: String, message: JSONObject): String =
    JSONObject()
        .put("type", "channel.message")
        .put("channelId", channelId)
        .put("commandId", commandId)
        .put("message", message)
        .toString()

/**
 * The value must pass validateCanonicalUuid and parse as a version-4 UUID; a canonical version-1
 * UUID fails the require with IllegalArgumentException.
 */
internal fun validateDeskUuid4(value: String) {
    val parsed = UUID.fromString(validateCanonicalUuid(value))
    require(parsed.version() == 4)
}

/**
 * Builds a displayable authorization failure that is non-retryable unless the caller says
 * otherwise.
 */
internal fun deskFailure(
    userMessage: String,
    retryable: Boolean = false,
): RuntimeAuthorizationException = RuntimeAuthorizationException(userMessage, retryable, safeToDisplay = true)

/**
 * Only the four listed reasons are retryable; "denied" or any unknown reason yields a
 * non-retryable failure, with the message chosen by endedMessage.
 */
internal fun endedFailure(reason: String): RuntimeAuthorizationException = RuntimeAuthorizationException(
    message = endedMessage(reason),
    retryable = reason in setOf(
        "desk_request_expired",
        "desk_not_ready",
        "desk_offline",
        "request_limit_exceeded",
    ),
    safeToDisplay = true,
)

/**
 * For service errors only 429 and 5xx count as retryable; for example 503 is retried and 404 is
 * not.
 */
internal fun retryableDeskFailure(failure: Throwable): Boolean = when (failure) {
    is HouseNetworkException -> true
    is ClosedReceiveChannelException -> true
    is HouseServiceException -> failure.statusCode == 429 || failure.statusCode >= 500
    else -> false
}

/**
 * Each known reason has its own message; any other reason falls through to the generic ended
 * message.
 */
private fun endedMessage(reason: String): String = when (reason) {
    "desk_request_expired" -> "PC 연결 승인 시간이 만료되었습니다."
    "desk_not_ready" -> "PC가 연결 요청에 응답하지 않습니다."
    "desk_offline" -> "PC가 오프라인입니다."
    "denied" -> "PC에서 연결 요청을 거절했습니다."
    "request_limit_exceeded" -> "PC에 대기 중인 연결 요청이 많습니다."
    else -> "OverDesk 연결 요청이 종료되었습니다."
}

/**
 * Two approvals match only if every listed field is equal, with connectionAuth compared through
 * its value property rather than as whole objects.
 */
internal fun OverDeskApprovedConnection.sameApproval(next: OverDeskApprovedConnection): Boolean = requestId == next.requestId &&
        clientRequestId == next.clientRequestId &&
        targetDeskId == next.targetDeskId &&
        approvalMode == next.approvalMode &&
        endpointMode == next.endpointMode &&
        endpoint == next.endpoint &&
        lanCandidates == next.lanCandidates &&
        endpointExpiresAt == next.endpointExpiresAt &&
        connectionAuth.value == next.connectionAuth.value
