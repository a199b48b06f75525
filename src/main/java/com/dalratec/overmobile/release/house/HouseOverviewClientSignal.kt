/*
 * Defines a closed set of signal variants, so a `when` over them can be exhaustive. Every variant
 * carries routesRevision. Waiting and Assigned each narrow the route to one
 * HouseOverviewClientRoute subtype, and Changed accepts any route. Prepare, Renewed and Abort
 * carry no route object and instead identify it by slots, epoch and generation.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

sealed interface HouseOverviewClientSignal {
    /**
     * Declared on the interface, so code can read it from any signal without matching the subtype.
     */
    val routesRevision: Long

    data class Waiting(
        val route: HouseOverviewClientRoute.Waiting,
        override val routesRevision: Long,
    ) : HouseOverviewClientSignal

    data class Assigned(
        val route: HouseOverviewClientRoute.Assigned,
        override val routesRevision: Long,
    ) : HouseOverviewClientSignal

    data class Changed(
        val route: HouseOverviewClientRoute,
        override val routesRevision: Long,
    ) : HouseOverviewClientSignal

    /**
     * Prepare is the only variant that carries an endpoint. peerSessionId defaults to null, so a
     * Prepare can be built without a peer session.
     */
    data class Prepare(
        val matchId: String,
        val routeEpoch: Long,
        val generation: Long,
        val clientSlot: Int,
        val managerSlot: Int,
        val endpoint: HouseOverviewRouteEndpoint,
        val endpointExpiresAt: Instant,
        override val routesRevision: Long,
        val peerSessionId: String? = null,
    ) : HouseOverviewClientSignal

    data class Renewed(
        val clientSlot: Int,
        val managerSlot: Int,
        val routeEpoch: Long,
        val generation: Long,
        val endpointExpiresAt: Instant,
        override val routesRevision: Long,
    ) : HouseOverviewClientSignal

    data class Abort(
        val matchId: String,
        val clientSlot: Int,
        val managerSlot: Int,
        val routeEpoch: Long,
        val generation: Long,
        val reason: HouseRouteAbortReason,
        override val routesRevision: Long,
    ) : HouseOverviewClientSignal
}
