package com.dalratec.overmobile.runtime

interface OverviewClientRouteSource {
    fun subscribe(
        listener: (List<OverviewClientRoute>) -> Unit,
    ): OverviewClientRouteSubscription

    /** By default reports a single current, empty catalog and returns a no-op subscription. */
    fun subscribeCatalog(
        listener: (OverviewClientCatalog) -> Unit,
    ): OverviewClientRouteSubscription {
        // Called synchronously, so the listener runs before the subscription is returned.
        listener(OverviewClientCatalog(CatalogStatus.CURRENT, emptyList()))
        return OverviewClientRouteSubscription {}
    }

    fun connectionFailed(route: OverviewClientRoute)
}
