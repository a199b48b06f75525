/*
 * Reasons a route can be aborted, each paired with the string used on the wire.
 */
package com.dalratec.overmobile.release.house

enum class HouseRouteAbortReason(val wireValue: String) {
    PREPARE_TIMEOUT("prepare_timeout"),
    ROUTE_REPLACED("route_replaced"),
    ROUTE_UNAVAILABLE("route_unavailable");

    companion object {
        /**
         * `single` throws when no entry matches, so unknown wire values fail instead of
         * defaulting.
         */
        fun fromWire(value: String): HouseRouteAbortReason =
            entries.single { it.wireValue == value }
    }
}
