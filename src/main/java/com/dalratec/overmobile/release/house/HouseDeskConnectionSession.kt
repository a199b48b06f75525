/*
 * Runs one desk signaling session over a socket delivery that can be replaced, carrying a single
 * connect request that ends in an approved connection or an ended failure. A reader coroutine
 * decodes messages, answers presence probes and, after a retryable failure, backs off and binds a
 * fresh delivery, resending the request if it is still unbound. A second coroutine sleeps until
 * the earliest of the lease expiry, request deadline or receipt deadline, or until a conflated
 * channel wakes it, and then enforces whichever has passed. One lock guards all mutable state, and
 * terminate is the only place that sets closed, settles the pending result, stops both coroutines
 * and hands off the invalidation listener.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeInvalidationSubscription
import com.dalratec.overmobile.runtime.requireValidOverDeskId

import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

import org.json.JSONObject

/**
 * The reconnect lambda supplies each replacement delivery. Request and receipt deadlines use the
 * elapsedMillis clock, while lease and endpoint expiry are compared against now(). The reconnect
 * delays are indexed by the consecutive failure count and stick at the last entry.
 */
internal class HouseDeskConnectionSession(
  initial: HouseDeskDelivery,
  private val reconnect: suspend () -> HouseDeskDelivery,
  private val runtimeLease: HouseRuntimeLeaseSnapshot,
  scope: CoroutineScope,
  private val contract: HouseDeskSignalingContract = HouseDeskSignalingContract(),
  private val now: () -> Instant = HouseServerTime::now,
  private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 },
  private val idFactory: () -> String = { UUID.randomUUID().toString() },
  private val receiptTimeoutMillis: Long = 15_000,
  private val reconnectDelaysMillis: List<Long> = listOf(1_000, 2_000, 4_000, 8_000, 16_000, 30_000),
) : HouseDeskSignalingSession {
  private val lock = Any()
  private val ownDeskId = initial.deskId
  // Conflated, so any number of trySend calls collapse into one pending wakeup, and the watcher
  // then recomputes its wait from current state.
  private val deadlinesChanged = Channel<Unit>(Channel.CONFLATED)
  private var delivery: HouseDeskDelivery? = initial
  private var request: Request? = null
  private var invalidationListener: (() -> Unit)? = null
  private var closed = false
  // Maps each probe acknowledgement command id to the probe it answers; it is cleared whenever the
  // delivery is dropped.
  private val probeCommands = linkedMapOf<String, String>()
  // Rejects repeated probe ids within one delivery.
  private val seenProbeIds = linkedSetOf<String>()
  // Both jobs start lazily, so neither runs unless the checks in init pass.
  private val reader = scope.launch(start = CoroutineStart.LAZY) { readDeliveries() }
  private val expiry = scope.launch(start = CoroutineStart.LAZY) { watchDeadlines() }

  init {
    requireValidOverDeskId(ownDeskId)
    require(receiptTimeoutMillis > 0)
    reader.start()
    expiry.start()
  }

  override val deskId: String
    get() = ownDeskId

  override fun toString() = "HouseDeskConnectionSession(**redacted**)"

  // Only one request is allowed per session. If a delivery is bound, the request is sent at once;
  // otherwise the reader sends it after reconnecting. If the awaiting caller is cancelled, the
  // whole session closes without notifying the listener.
  override suspend fun request(deskId: String): OverDeskApprovedConnection {
    requireValidOverDeskId(deskId)
    val pending = synchronized(lock) {
      if (closed || request != null) {
        throw IllegalStateException("One OverDesk request is allowed per runtime.")
      }
      if (deskId == ownDeskId) {
        throw deskFailure("자기 기기로 연결할 수 없습니다.")
      }
      // The client request id stays fixed across resends, while sendRequestLocked draws a new
      // command id for each send.
      val clientId = idFactory()
      validateDeskUuid4(clientId)
      Request(clientRequestId = clientId, targetDeskId = deskId).also {
        request = it
        delivery?.let { current -> sendRequestLocked(current, it) }
        deadlinesChanged.trySend(Unit)
      }
    }
    return try {
      pending.result.await()
    } catch (error: CancellationException) {
      terminate(null, notify = false)
      throw error
    }
  }

  override suspend fun cancel() {
    terminate(null, notify = false)
    reader.cancelAndJoin()
    expiry.cancelAndJoin()
  }

  // Rejects a lease that has already expired and wakes the watcher, so its wait is based on the
  // new expiry.
  override fun updateRuntimeLease(lease: HouseLease) {
    synchronized(lock) {
      check(!closed)
      require(lease.expiresAt.isAfter(now()))
      runtimeLease.update(lease)
      deadlinesChanged.trySend(Unit)
    }
  }

  // Only one listener may ever be registered. On an already closed session the listener is invoked
  // immediately, outside the lock.
  override fun subscribe(listener: () -> Unit): RuntimeInvalidationSubscription {
    val alreadyClosed = synchronized(lock) {
      check(invalidationListener == null)
      if (closed) true else { invalidationListener = listener; false }
    }
    if (alreadyClosed) listener()
    return object : RuntimeInvalidationSubscription {
      // Runs the action under the lock only while the session is open and the lease is unexpired.
      // It reports whether the session is still open afterwards, so an action that closes it
      // yields false.
      override fun runIfValid(action: () -> Unit): Boolean = synchronized(lock) {
        if (!closed && runtimeLease.current().expiresAt.isAfter(now())) {
          action()
          !closed
        } else {
          false
        }
      }
      // Clears the listener only while it is still this one, so closing a stale subscription is
      // harmless.
      override fun close() { synchronized(lock) { if (invalidationListener === listener) invalidationListener = null } }
    }
  }

  // The attempt count resets after every consumed message. Example: the first failed reconnect
  // waits 1 000 ms; from the sixth on, the index clamps to 5 and the wait is 30 000 ms.
  private suspend fun readDeliveries() {
    try {
      var attempt = 0
      while (true) {
        val current = synchronized(lock) { if (closed) null else delivery } ?: return
        var semanticRetryDelay = 0L
        try {
          while (true) {
            val message = current.socket.receive()
            consume(current, contract.message(message, current.channelId))
            attempt = 0
          }
        } catch (error: CancellationException) {
          throw error
        } catch (retry: DeskDeliveryRetry) {
          semanticRetryDelay = retry.delayMillis
        } catch (error: Throwable) {
          if (!retryableDeskFailure(error)) throw error
        }

        // Once approved, a lost channel is fatal instead of retried. Before approval, probe state
        // and the receipt deadline are dropped because they belong to the old channel.
        synchronized(lock) {
          if (closed) return
          if (request?.approved != null) {
            throw deskFailure("OverDesk 인증 연결이 끊어져 원격 연결을 종료했습니다.")
          }
          delivery = null
          probeCommands.clear()
          seenProbeIds.clear()
          request?.receiptDeadline = null
          deadlinesChanged.trySend(Unit)
        }
        current.socket.close()

        // Keep reconnecting with backoff until a new channel is bound.
        while (true) {
          val remaining = Duration.between(now(), runtimeLease.current().expiresAt).toMillis()
          if (remaining <= 0) {
            throw deskFailure("OverDesk 실행 권한이 만료되었습니다.")
          }
          // Example: with retryAfterSeconds 5 at attempt 0 the wait is max(1 000, 5 000) = 5 000
          // ms, but with 3 000 ms of lease left it becomes 3 000.
          delay(min(
            remaining,
            max(
              reconnectDelaysMillis[min(attempt, reconnectDelaysMillis.lastIndex)],
              semanticRetryDelay,
            ),
          ))

          try {
            val next = reconnect()
            synchronized(lock) {
              if (closed) {
                next.socket.close()
                return
              }
              // The replacement must serve the same desk on a different channel.
              if (next.deskId != ownDeskId || next.channelId == current.channelId) {
                next.socket.close()
                throw HouseContractException()
              }
              delivery = next
              // Resends only while the server has not yet bound a request id and the result is
              // still open.
              request?.takeIf { it.serverId == null && !it.result.isCompleted }?.let {
                sendRequestLocked(next, it)
              }
            }
            break
          } catch (error: CancellationException) {
            throw error
          } catch (error: Throwable) {
            if (!retryableDeskFailure(error)) throw error
            semanticRetryDelay = 0
            attempt += 1
          }
        }
      }
    } catch (error: CancellationException) {
      // A cancellation that did not come from closing, such as cancellation of the enclosing
      // scope, still ends the session and notifies the listener.
      if (!synchronized(lock) { closed }) {
        terminate(deskFailure("OverDesk 연결이 종료되었습니다."), notify = true)
      }
      throw error
    } catch (error: Throwable) {
      // Authorization exceptions pass through unchanged; any other failure is reported with the
      // generic message.
      terminate(
        error as? RuntimeAuthorizationException
          ?: deskFailure("OverDesk 연결 정보를 확인하지 못했습니다."),
        notify = true,
      )
    }
  }

  // Ignores messages from a delivery that has already been replaced. DeskDeliveryRetry makes the
  // reader reconnect; other throws reach readDeliveries, where retryableDeskFailure decides.
  private fun consume(current: HouseDeskDelivery, message: HouseDeskMessage) {
    synchronized(lock) {
      if (closed || delivery !== current) return
      when (message) {
        is HouseDeskMessage.Closed -> {
          if (message.retryable) throw DeskDeliveryRetry(0)
          throw deskFailure("OverDesk 실행 권한이 종료되었습니다.")
        }
        is HouseDeskMessage.Error -> {
          val pending = request
          if (
            message.retryable && pending != null &&
            message.commandId == pending.commandId && pending.serverId == null
          ) {
            // Example: the first and second retryable errors give counts 1 and 2 and trigger a
            // retry; the third gives 3 and falls through to failure.
            pending.semanticRetries += 1
            if (pending.semanticRetries < 3) throw DeskDeliveryRetry(message.retryAfterSeconds.toLong() * 1_000)
          }
          throw deskFailure(
            if (message.code == "desk_request_rate_limited") {
              "연결 요청이 많습니다. 잠시 후 다시 시도하세요."
            } else {
              "OverDesk 연결 요청을 처리하지 못했습니다."
            },
          )
        }
        is HouseDeskMessage.Event -> when (val event = message.event) {
          is HouseDeskEvent.Registered -> throw HouseContractException()
          is HouseDeskEvent.Probe -> {
            require(message.commandId == null)
            // At most 64 probes may await acknowledgement on one delivery.
            require(seenProbeIds.add(event.probeId) && probeCommands.size < 64)
            val commandId = idFactory()
            validateDeskUuid4(commandId)
            probeCommands[commandId] = event.probeId
            if (!current.socket.send(houseDeskCommand(current.channelId, commandId, JSONObject()
                .put("type", "overdesk.presence.probe.ack")
                .put("probeId", event.probeId)))) {
              // A failed acknowledgement send is treated as a lost channel and leads to a
              // reconnect.
              throw DeskDeliveryRetry(0)
            }
          }
          HouseDeskEvent.ProbeAcknowledged -> {
            // An acknowledgement must name an outstanding probe command, which it then retires.
            require(probeCommands.remove(requireNotNull(message.commandId)) != null)
          }
          else -> {
            val pending = request ?: throw HouseContractException()
            // Events without a command id are accepted; otherwise they must match the latest
            // request command.
            require(message.commandId == null || message.commandId == pending.commandId)
            when (event) {
              is HouseDeskEvent.Progress -> bindRequest(pending, event.requestId, event.clientRequestId, event.targetDeskId).also {
                if (!pending.result.isCompleted) {
                  // The deadline only ever tightens. Example: at 10 000 with expiresIn 30 it is 40
                  // 000; a later progress event at 20 000 with expiresIn 60 gives 80 000, and 40
                  // 000 is kept. The receipt deadline is cleared because the server has answered.
                  val requestedDeadline = elapsedMillis() + event.expiresIn * 1_000L
                  pending.deadline = min(pending.deadline ?: requestedDeadline, requestedDeadline)
                  pending.receiptDeadline = null
                }
              }
              is HouseDeskEvent.Approved -> event.connection.let { connection ->
                bindRequest(pending, connection.requestId, connection.clientRequestId, connection.targetDeskId)
                require(pending.ended == null)
                // A repeated approval must match the first one. The first approval completes the
                // result only within the deadline and while both the endpoint and the lease are
                // unexpired.
                pending.approved?.let { require(it.sameApproval(connection)) } ?: run {
                  require(pending.deadline == null || pending.deadline!! > elapsedMillis())
                  require(connection.endpointExpiresAt.isAfter(now()))
                  require(runtimeLease.current().expiresAt.isAfter(now()))
                  pending.approved = connection
                  pending.deadline = null
                  pending.receiptDeadline = null
                  pending.result.complete(connection)
                }
              }
              is HouseDeskEvent.Ended -> {
                bindRequest(pending, event.requestId, event.clientRequestId, event.targetDeskId)
                // Ended is accepted only before approval, and an identical repeat is tolerated.
                require(pending.approved == null && (pending.ended == null || pending.ended == event))
                pending.ended = event
                pending.deadline = null
                pending.receiptDeadline = null
                pending.result.completeExceptionally(endedFailure(event.reason))
              }
              else -> throw HouseContractException()
            }
            deadlinesChanged.trySend(Unit)
          }
        }
      }
    }
  }

  // Checks that the ids match the pending request, and fixes the server request id on first sight.
  private fun bindRequest(pending: Request, requestId: String, clientRequestId: String, targetDeskId: String) {
    require(clientRequestId == pending.clientRequestId && targetDeskId == pending.targetDeskId)
    require(pending.serverId == null || pending.serverId == requestId)
    pending.serverId = requestId
  }

  // Callers hold the lock. Each send gets a fresh command id and arms a receipt deadline that the
  // watcher enforces.
  private fun sendRequestLocked(current: HouseDeskDelivery, pending: Request) {
    val commandId = idFactory()
    validateDeskUuid4(commandId)
    pending.commandId = commandId
    pending.receiptDeadline = elapsedMillis() + receiptTimeoutMillis
    if (!current.socket.send(houseDeskCommand(current.channelId, commandId, JSONObject()
        .put("type", "overdesk.connect.request")
      .put("deskId", pending.targetDeskId)
        .put("clientRequestId", pending.clientRequestId)))) {
      // Closing the socket lets the reader handle this as a lost connection.
      current.socket.close()
    }
    deadlinesChanged.trySend(Unit)
  }

  // Deadlines are evaluated only after a timeout. A wakeup from the channel just recomputes the
  // wait, and an overdue deadline yields a wait of zero.
  private suspend fun watchDeadlines() {
    var deadlineDue = false
    while (true) {
      if (deadlineDue) {
        val failure = synchronized(lock) {
          if (closed) return
          val pending = request
          when {
            !runtimeLease.current().expiresAt.isAfter(now()) -> deskFailure("OverDesk 실행 권한이 만료되었습니다.")
            pending != null && pending.deadline != null && pending.deadline!! <= elapsedMillis() ->
              endedFailure("desk_request_expired")
            // A missed receipt closes the socket so that the reader reconnects and resends,
            // instead of failing the request.
            pending != null && pending.receiptDeadline != null && pending.receiptDeadline!! <= elapsedMillis() -> {
              pending.receiptDeadline = null
              delivery?.socket?.close()
              null
            }
            else -> null
          }
        }
        if (failure != null) {
          // Notifies the listener only for failures that are not retryable.
          terminate(failure, notify = !failure.retryable)
          return
        }
      }

      // The lease wait comes from now(), and the deadline waits come from elapsedMillis().
      // Negative values are coerced to zero, so an expired deadline fires immediately.
      val waitMillis = synchronized(lock) {
        if (closed) return
        val leaseMillis = Duration.between(now(), runtimeLease.current().expiresAt).toMillis()
        val pending = request
        min(
          leaseMillis,
          min(
            pending?.deadline?.minus(elapsedMillis()) ?: Long.MAX_VALUE,
            pending?.receiptDeadline?.minus(elapsedMillis()) ?: Long.MAX_VALUE,
          ),
        ).coerceAtLeast(0)
      }
      deadlineDue = select {
        deadlinesChanged.onReceive { false }
        onTimeout(waitMillis) { true }
      }
    }
  }

  // Runs only once, guarded by closed. A null error cancels the result instead of failing it. The
  // listener is detached under the lock and invoked after it is released.
  private fun terminate(error: RuntimeAuthorizationException?, notify: Boolean) {
    val listener = synchronized(lock) {
      if (closed) return
      closed = true
      delivery?.socket?.close()
      delivery = null
      request?.let { if (error == null) it.result.cancel() else it.result.completeExceptionally(error) }
      probeCommands.clear()
      seenProbeIds.clear()
      reader.cancel()
      expiry.cancel()
      invalidationListener.also { invalidationListener = null }
    }
    if (notify) listener?.invoke()
  }

  // Holds the mutable state of the single request, guarded by the session lock. Its deadlines are
  // in elapsedMillis units.
  private class Request(
    val clientRequestId: String,
    val targetDeskId: String,
  ) {
    val result = CompletableDeferred<OverDeskApprovedConnection>()
    var serverId: String? = null
    var commandId: String? = null
    var deadline: Long? = null
    var receiptDeadline: Long? = null
    var approved: OverDeskApprovedConnection? = null
    var ended: HouseDeskEvent.Ended? = null
    var semanticRetries = 0
  }
}
