/*
 * Bundles a route source and an invalidation source as a ProductRuntimeGrant.
 */
package com.dalratec.overmobile.runtime

data class OverviewControlGrant(
    val routes: OverviewClientRouteSource,
    val invalidationSource: RuntimeInvalidationSource,
) : ProductRuntimeGrant
