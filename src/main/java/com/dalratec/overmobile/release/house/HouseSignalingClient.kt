/*
 * Shared helpers for the signaling connection: deciding whether a failure should be retried,
 * building the authenticated WebSocket upgrade request, and writing a route-prepare
 * acknowledgement as channel message JSON.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import okhttp3.Request
import org.json.JSONObject

internal const val MAX_RECONNECT_DELAY_MILLIS = 30_000L

/**
 * One leading letter or digit followed by up to 63 letters, digits, dots, underscores, colons or
 * hyphens, so ids are 1 to 64 characters long.
 */
internal val CHANNEL_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,63}")

/**
 * Same shape as CHANNEL_ID, but up to 96 characters.
 */
internal val COMMAND_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,95}")

/**
 * Network errors always retry. Service errors retry only on 429 or any 5xx status, so a 404
 * returns false. Authorization errors defer to their own flag.
 */
internal fun isRetryableSignalingFailure(error: Throwable): Boolean =
    when (error) {
        is HouseNetworkException -> true
        is HouseServiceException -> error.statusCode == 429 || error.statusCode >= 500
        is RuntimeAuthorizationException -> error.retryable
        else -> false
    }

internal fun houseWebSocketRequest(
    websocketUrl: String,
    transportTicket: HouseSecret,
): Request {
    requireValidWebsocketUrl(websocketUrl)
    // The ticket travels as a bearer token, and the no-store headers keep the handshake out of
    // caches.
    return Request.Builder()
        .url(websocketUrl)
        .header("Authorization", "Bearer ${transportTicket.reveal()}")
        .header("Cache-Control", "no-store")
        .header("Pragma", "no-cache")
        .build()
}

fun housePrepareAcknowledgement(
    channelId: String,
    commandId: String,
    matchId: String,
    clientSlot: Int,
    managerSlot: Int,
    routeEpoch: Long,
    generation: Long,
): String =
    JSONObject()
        .put("type", "channel.message")
        .put("channelId", channelId)
        .put("commandId", commandId)
        .put(
            "message",
            JSONObject()
                .put("type", "overview.route.prepare.ack")
                .put("matchId", matchId)
                .put("clientSlot", clientSlot)
                .put("managerSlot", managerSlot)
                .put("routeEpoch", routeEpoch)
                .put("generation", generation),
        )
        .toString()
