package com.dalratec.overmobile.release.house

/**
 * Reading either slot throws IllegalStateException when both route and prepare are null.
 */
data class HouseRouteSnapshotItem(
    val state: String,
    val route: HouseOverviewClientRoute?,
    val prepare: HouseOverviewClientSignal.Prepare?,
) {
    // Slots come from the route when present, otherwise from the pending prepare signal.
    val clientSlot: Int
        get() = route?.clientSlot ?: checkNotNull(prepare).clientSlot
    val managerSlot: Int
        get() = route?.managerSlot ?: checkNotNull(prepare).managerSlot
}
