/*
 * Links a client route id to its client session id.
 */
package com.dalratec.overmobile.runtime

data class OverviewClientPresence(
    val id: OverviewClientRouteId,
    val clientSessionId: String,
)
