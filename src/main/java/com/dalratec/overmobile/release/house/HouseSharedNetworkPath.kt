/*
 * Exposes one acquired shared-network use as a SharedNetworkPath. Its id, addresses and remote
 * channels are copied at construction, while validity is recomputed on each read from the caller
 * check, the session's closed flag, the use authority and the driver's readiness. bindTcp and
 * updateLocalChannels both refuse to act once that state no longer holds, and updateLocalChannels
 * holds the session mutex while it replaces the session's channels and polls.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.RuntimeEndpointValiditySource
import com.dalratec.overmobile.runtime.SharedNetworkChannel
import com.dalratec.overmobile.runtime.SharedNetworkPath
import com.dalratec.overmobile.runtime.SharedNetworkStage
import com.dalratec.overmobile.runtime.SharedNetworkUseValidity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.util.function.BooleanSupplier

class HouseSharedNetworkPath internal constructor(
    private val use: HouseNetworkUse,
    network: HouseNetworkState,
    link: HouseNetworkLink,
    private val caller: BooleanSupplier,
    private val session: HouseSharedNetworkSession,
    private val authority: SharedNetworkUseValidity,
    stage: SharedNetworkStage,
    private val receipt: HouseNetworkAcquisition,
) : SharedNetworkPath {
    override val useId = use.id
    override val localAddress = network.address
    override val peerAddress = link.peerAddress
    override val channels: List<SharedNetworkChannel> = use.remoteChannels.map { channel ->
        SharedNetworkChannel(
            name = channel.name,
            protocol = channel.protocol,
            port = channel.port,
        )
    }
    /**
     * When any check fails, the result is Instant.EPOCH, so any comparison with the current time
     * treats the path as expired. Otherwise the earlier expiry wins: authority at 10:05 and lease
     * at 10:02 gives 10:02.
     */
    override val validity = RuntimeEndpointValiditySource {
        if (
            !caller.asBoolean ||
            session.closed.get() ||
            !authority.isValid() ||
            !session.driver.ready(link.id, stage.wire)
        ) {
            Instant.EPOCH
        } else {
            minOf(authority.endpointExpiresAt(), session.context.lease.expiresAt)
        }
    }

    override fun bindTcp(socket: Socket, channel: String) {
        // Throws IllegalStateException unless the expiry is strictly after session.now(), and does
        // so before the socket is bound.
        check(validity.endpointExpiresAt().isAfter(session.now()))
        // Port 0 lets the system pick an ephemeral local port, which is then passed to the driver.
        socket.bind(InetSocketAddress(localAddress, 0))
        session.driver.bindTcp(
            useId = use.id,
            localPort = socket.localPort,
            remotePort = endpoint(channel, "tcp").port,
        )
    }

    /**
     * runBlocking blocks the calling thread until the mutex is acquired and the update finishes.
     */
    override fun updateLocalChannels(channels: List<SharedNetworkChannel>) = runBlocking(Dispatchers.IO) {
        session.mutex.withLock {
            if (!caller.asBoolean ||
                session.closed.get() ||
                !session.context.lease.expiresAt.isAfter(session.now()) ||
                !authority.isValid()
            ) {
                throw IOException("Shared permission ended.")
            }
            session.channels = channels.map { channel ->
                HouseNetworkChannel(
                    name = channel.name,
                    protocol = channel.protocol,
                    port = channel.port,
                )
            }
            session.poll()
            // The checks repeat after poll because closure, lease or authority may change while
            // polling. The channels are already replaced by the time this throws.
            if (!caller.asBoolean ||
                session.closed.get() ||
                !session.context.lease.expiresAt.isAfter(session.now()) ||
                !authority.isValid()
            ) {
                throw IOException("Shared permission ended.")
            }
        }
    }

    override fun close() {
        session.retire(receipt.id)
    }
}
