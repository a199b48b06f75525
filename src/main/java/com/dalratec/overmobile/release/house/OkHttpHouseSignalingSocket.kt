package com.dalratec.overmobile.release.house

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import okhttp3.WebSocket

private class OkHttpHouseSignalingSocket(
    private val webSocket: WebSocket,
    private val incoming: Channel<String>,
) : HouseSignalingSocket {
    private val closed = AtomicBoolean(false)

    override suspend fun receive(): String = incoming.receive()

    /**
     * Once closed, send returns false without touching the socket.
     */
    override fun send(message: String): Boolean = !closed.get() && webSocket.send(message)

    override fun close() {
        // compareAndSet lets close run only once, and later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            webSocket.close(NORMAL_CLOSE_CODE, "")
            incoming.close()
        }
    }

    override fun toString() = "OkHttpHouseSignalingSocket(**redacted**)"

    private companion object {
        const val NORMAL_CLOSE_CODE = 1000
    }
}
