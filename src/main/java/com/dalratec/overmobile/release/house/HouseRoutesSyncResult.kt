/*
 * A routes sync outcome, tagged with its snapshot revision: either a page of items with a cursor
 * and a completion flag, or a reset with a reason.
 */
package com.dalratec.overmobile.release.house

sealed interface HouseRoutesSyncResult {
    val snapshotRevision: Long

    data class Page(
        override val snapshotRevision: Long,
        val items: List<HouseRouteSnapshotItem>,
        val nextCursor: String?,
        val complete: Boolean,
    ) : HouseRoutesSyncResult

    data class Reset(
        override val snapshotRevision: Long,
        val reason: String,
    ) : HouseRoutesSyncResult
}
