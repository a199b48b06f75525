/*
 * Closed set of messages a channel can deliver after registration: wrapped overview signals, route
 * revisions and sync results, command acknowledgements, and error or closure notices. Because it
 * is sealed, a `when` over it can be exhaustive without an else branch.
 */
package com.dalratec.overmobile.release.house

sealed interface HousePostRegistrationMessage {
    data class Event(val signal: HouseOverviewClientSignal) : HousePostRegistrationMessage

    data class RoutesRevision(val routesRevision: Long) : HousePostRegistrationMessage

    data class RoutesSynchronized(
        val commandId: String,
        val result: HouseRoutesSyncResult,
    ) : HousePostRegistrationMessage

    data class PrepareCommandAcknowledged(val commandId: String) : HousePostRegistrationMessage

    data class RouteFailureAcknowledged(
        val commandId: String,
        val clientSlot: Int,
        val managerSlot: Int,
        val routeEpoch: Long,
        val generation: Long,
    ) : HousePostRegistrationMessage

    /**
     * The command id is nullable, so an error need not be tied to any command.
     */
    data class ChannelError(
        val commandId: String?,
        val code: String,
        val retryable: Boolean,
    ) : HousePostRegistrationMessage

    data class ChannelClosed(val retryable: Boolean) : HousePostRegistrationMessage
}
