/*
 * Represents what a desk signaling channel yields: an event with an optional command ID, an error
 * carrying retry hints, or a close that says whether it may be retried.
 */
package com.dalratec.overmobile.release.house

internal sealed interface HouseDeskMessage {
    data class Event(
        val event: HouseDeskEvent,
        val commandId: String?,
    ) : HouseDeskMessage

    data class Error(
        val commandId: String?,
        val code: String,
        val retryable: Boolean,
        val retryAfterSeconds: Int,
    ) : HouseDeskMessage

    data class Closed(val retryable: Boolean) : HouseDeskMessage
}
