/*
 * Grant giving a named client device its route source and invalidation source; construction
 * rejects a blank device name.
 */
package com.dalratec.overmobile.runtime

data class OverviewClientGrant(
    val deviceName: String,
    val routes: OverviewClientRouteSource,
    val invalidationSource: RuntimeInvalidationSource,
) : ProductRuntimeGrant {
    init {
        require(deviceName.isNotBlank()) { "Client device name must not be blank." }
    }
}
