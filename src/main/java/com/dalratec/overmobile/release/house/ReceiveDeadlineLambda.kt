package com.dalratec.overmobile.release.house

import kotlinx.coroutines.Deferred
import kotlin.Result

// Lambda inside HouseOverviewClientChannel.receive that waits for the incoming message or a deadline change.
private class ReceiveDeadlineLambda(
    private val incoming: Deferred<Result<String>>,
    private val channel: HouseOverviewClientChannel
) {
    /**
     * Passes the still-pending message and its channel to receiveOrDeadlineChange.
     */
    suspend fun run(): String = receiveOrDeadlineChange(incoming, channel)
}
