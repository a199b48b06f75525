/*
 * Models a house overview client's route as one of two states that share the event type, epoch,
 * generation and slot fields: Waiting, optionally with a peer session id, or Assigned, which
 * carries connection credentials, an endpoint and its expiry time.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.IndependentControlContext
import java.time.Instant

/**
 * Because the interface is sealed, a when over routes can cover Waiting and Assigned without an
 * else branch.
 */
sealed interface HouseOverviewClientRoute {
    val eventType: String
    val routeEpoch: Long
    val generation: Long
    val clientSlot: Int
    val managerSlot: Int

    data class Waiting(
        override val eventType: String,
        override val routeEpoch: Long,
        override val generation: Long,
        override val clientSlot: Int,
        override val managerSlot: Int,
        val peerSessionId: String? = null,
    ) : HouseOverviewClientRoute

    data class Assigned(
        override val eventType: String,
        override val routeEpoch: Long,
        override val generation: Long,
        override val clientSlot: Int,
        override val managerSlot: Int,
        val connectionAuth: HouseSecret,
        val endpoint: HouseOverviewRouteEndpoint,
        val endpointExpiresAt: Instant,
        val connectionContext: IndependentControlContext? = null,
    ) : HouseOverviewClientRoute
}
