/*
 * Bridges an OkHttp WebSocket to HouseSignalingSocket. The connector's listener pushes each text
 * frame into an unbounded channel that receive reads, and a close from the server or a failure
 * closes that channel. The socket wrapper sends through the WebSocket and can close both ends
 * once.
 */
package com.dalratec.overmobile.release.house

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private class OkHttpHouseSignalingSocket(
    private val webSocket: WebSocket,
    private val incoming: Channel<String>,
) : HouseSignalingSocket {
    /**
     * Ensures close runs only once and makes send fail after a local close.
     */
    private val closed = AtomicBoolean(false)

    override suspend fun receive(): String = incoming.receive()

    /**
     * After close this returns false without touching the socket. Otherwise it returns OkHttp's
     * send result, which is false when the frame could not be enqueued.
     */
    override fun send(message: String): Boolean = !closed.get() && webSocket.send(message)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            webSocket.close(NORMAL_CLOSE_CODE, "")
            // Closing without a cause makes a waiting receive throw ClosedReceiveChannelException,
            // not HouseNetworkException.
            incoming.close()
        }
    }

    /**
     * Hides the socket and channel from the text form.
     */
    override fun toString() = "OkHttpHouseSignalingSocket(**redacted**)"

    private companion object {
        const val NORMAL_CLOSE_CODE = 1000
    }
}

/**
 * Opens House's signalling WebSocket; text frames queue up for receive, and a failed or closed
 * socket ends receive with HouseNetworkException.
 */
internal class OkHttpHouseSignalingConnector(private val client: OkHttpClient) : HouseSignalingConnector {
    override suspend fun connect(
        websocketUrl: String,
        transportTicket: HouseSecret,
    ): HouseSignalingSocket {
        // Unlimited capacity means trySend never fails for lack of room. Once the channel is
        // closed, later frames are dropped silently.
        val incoming = Channel<String>(Channel.UNLIMITED)
        val webSocket = client.newWebSocket(
            houseWebSocketRequest(websocketUrl, transportTicket),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    incoming.trySend(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Echoes the peer's close code to complete the closing handshake.
                    webSocket.close(code, null)
                    incoming.close(HouseNetworkException())
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    incoming.close(HouseNetworkException())
                }
            },
        )
        return OkHttpHouseSignalingSocket(webSocket, incoming)
    }
}
