/*
 * Opens a connected pair of TCP sockets, main and input, for an overview client route. When the
 * mode is "direct", connect first tries LAN candidates whose hosts are both on-link, then the
 * route's own pair. After that it tries each SharedNetworkStage through a shared path that the
 * route opens. Every attempt goes through attempt, which checks the active flag and the expiry
 * before and after each 2-second connect and returns the first pair that succeeds as a Connection.
 * A Connection can later connect a further input socket under the same checks, and its close
 * releases both sockets and any path exactly once.
 */
package com.dalratec.overmobile.runtime

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.time.Instant
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.BooleanSupplier
import java.util.function.Consumer
import kotlin.jvm.JvmStatic

object OverviewConnectionDialer {
    class Connection(
        val main: Socket,
        val input: Socket,
        val endpoints: OverviewClientEndpointPair,
        val validity: RuntimeEndpointValiditySource,
        private val path: SharedNetworkPath?,
        private val now: () -> Instant = HouseServerTime::now,
    ) : Closeable {
        /**
         * Makes close run once and makes isCurrent report false after close, so connectInput fails
         * on a closed Connection.
         */
        private val closed = AtomicBoolean()

        val sharedNetwork: Boolean
            get() = path != null

        /**
         * Checks currency three times: before binding, after binding, and after the connect, so
         * expiry during the blocking connect still fails. On any exception only the given socket
         * is closed, never this Connection's own sockets.
         */
        @Throws(IOException::class)
        fun connectInput(socket: Socket, active: BooleanSupplier) {
            try {
                if (!isCurrent(this, active)) {
                    throw IOException("Input route expired.")
                }
                socket.tcpNoDelay = true
                path?.bindTcp(socket, "input")
                val endpoint = endpoints.inputEndpoint
                if (!isCurrent(this, active)) {
                    throw IOException("Input route expired.")
                }
                socket.connect(InetSocketAddress(endpoint.host, endpoint.port), 2_000)
                if (!isCurrent(this, active)) {
                    throw IOException("Input route expired.")
                }
            } catch (exception: Exception) {
                runCatching { socket.close() }
                throw exception
            }
        }

        /**
         * Socket close errors are swallowed so that the path still gets closed.
         */
        override fun close() {
            if (closed.compareAndSet(false, true)) {
                runCatching { main.close() }
                runCatching { input.close() }
                path?.close()
            }
        }

        /**
         * Expiry must be strictly after now, so an expiry equal to now counts as expired.
         */
        private fun isCurrent(connection: Connection, active: BooleanSupplier) =
            !connection.closed.get() &&
                active.asBoolean &&
                connection.validity.endpointExpiresAt().isAfter(connection.now())
    }

    @JvmOverloads
    @JvmStatic
    @Throws(RuntimeAuthorizationException::class, IOException::class)
    fun connect(
        route: OverviewClientRoute,
        active: BooleanSupplier,
        created: Consumer<Socket>,
        socketFactory: () -> Socket = { Socket() },
        now: () -> Instant = HouseServerTime::now,
    ): Connection {
        // Checks only the route's expiry. The path's expiry is added by the combined validity
        // inside attempt.
        fun valid() = active.asBoolean &&
            route.endpointValiditySource.endpointExpiresAt().isAfter(now())

        fun attempt(
            pair: OverviewClientEndpointPair,
            path: SharedNetworkPath?,
        ): Connection {
            // created sees each socket before it connects.
            val main = socketFactory()
            created.accept(main)
            val input = socketFactory()
            created.accept(input)
            // The effective expiry is the earlier of the route's and the path's. With no path,
            // Instant.MAX leaves the route's expiry in charge: a route expiring at T+60s with a
            // path at T+30s gives T+30s.
            val validity = RuntimeEndpointValiditySource {
                val product = route.endpointValiditySource.endpointExpiresAt()
                val shared = path?.validity?.endpointExpiresAt() ?: Instant.MAX
                minOf(product, shared)
            }
            try {
                // Main connects before input, and the index picks the label passed to bindTcp.
                sequenceOf(main to pair.mainEndpoint, input to pair.inputEndpoint).forEachIndexed { index, item ->
                    val socket = item.first
                    val endpoint = item.second
                    if (!valid() || !validity.endpointExpiresAt().isAfter(now())) {
                        throw IOException("Route expired.")
                    }
                    socket.tcpNoDelay = true
                    path?.bindTcp(socket, if (index == 0) "main" else "input")
                    socket.connect(InetSocketAddress(endpoint.host, endpoint.port), 2_000)
                }
                // Repeated after both connects because each may block for up to 2 seconds.
                if (!valid() || !validity.endpointExpiresAt().isAfter(now())) {
                    throw IOException("Route expired.")
                }
                return Connection(main, input, pair, validity, path, now)
            } catch (exception: Exception) {
                runCatching { main.close() }
                runCatching { input.close() }
                path?.close()
                throw exception
            }
        }

        // In direct mode the route's own pair is tried last. An IOException moves to the next pair
        // only while still valid, and other exceptions propagate. If every pair fails, control
        // falls through to the shared stages.
        if (route.endpointMode == "direct") {
            val candidates = route.lanCandidates
                .filter { it.mainEndpoint.host.onLink() && it.inputEndpoint.host.onLink() }
            val direct = candidates + OverviewClientEndpointPair(
                route.mainEndpoint,
                route.inputEndpoint,
            )
            for (pair in direct) {
                if (!valid()) {
                    throw IOException("Route expired.")
                }
                try {
                    return attempt(pair, null)
                } catch (exception: IOException) {
                    if (!valid()) {
                        throw IOException("Route expired.")
                    }
                }
            }
        }

        // Reached both in non-direct modes and after every direct pair has failed.
        val shared = route.sharedNetwork
            ?: throw IOException("No authorized shared network path.")
        var lastFailure: Exception? = null
        for (stage in SharedNetworkStage.entries) {
            if (!valid()) {
                throw IOException("Route expired.")
            }
            try {
                val path = shared.open(stage, emptyList()) { valid() }
                try {
                    return attempt(
                        OverviewClientEndpointPair(path.endpoint("main", "tcp"), path.endpoint("input", "tcp")),
                        path,
                    )
                } catch (exception: Exception) {
                    path.close()
                    throw exception
                }
            } catch (authorization: RuntimeAuthorizationException) {
                throw authorization
            } catch (failure: Exception) {
                lastFailure = failure
            }
        }
        throw IOException("Connection stages were exhausted.", lastFailure)
    }

    // True when the literal address lies in the subnet of an active, non-loopback interface.
    private fun String.onLink(): Boolean {
        // Only address literals get past this check, so host names are rejected rather than
        // resolved.
        if (!matches(Regex("[0-9.]+|[0-9a-fA-F:]+"))) {
            return false
        }
        return try {
            val address = InetAddress.getByName(this)
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isMulticastAddress) {
                return false
            }
            val interfaces = NetworkInterface.getNetworkInterfaces()
                ?.let { Collections.list(it) }
                ?: return false
            interfaces.any { networkInterface ->
                if (!networkInterface.isUp || networkInterface.isLoopback) {
                    return@any false
                }
                networkInterface.interfaceAddresses.any { interfaceAddress ->
                    val local = interfaceAddress.address.address
                    val remote = address.address
                    val prefix = interfaceAddress.networkPrefixLength.toInt()
                    // Skips interface addresses of the other IP family and prefixes of zero or
                    // longer than the address.
                    if (local.size != remote.size || prefix !in 1..(local.size * 8)) {
                        return@any false
                    }
                    local.indices.all { index ->
                        val bits = prefix - index * 8
                        // For prefix 20, byte 2 gets bits 4 and mask 0xf0, and byte 3 gets bits
                        // -4, clamped to 0, giving mask 0 so it is ignored.
                        val mask = 0xff shl (8 - bits.coerceIn(0, 8)) and 0xff
                        // Infix and binds tighter than ==, so the masked bytes are compared. The
                        // mask also clears the sign bits from toInt.
                        local[index].toInt() and mask == remote[index].toInt() and mask
                    }
                }
            }
        } catch (exception: Exception) {
            // Any failure, including interface enumeration errors, treats the host as not on-link.
            false
        }
    }
}
