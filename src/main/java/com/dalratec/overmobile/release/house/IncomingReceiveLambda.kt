package com.dalratec.overmobile.release.house

import java.util.concurrent.CancellationException

// Lambda inside HouseOverviewClientChannel.receive that reads one message from the epoch's signaling socket.
private class IncomingReceiveLambda(
    private val epoch: HouseDeliveryEpoch
) {
    suspend fun run(): Result<String> = try {
        Result.success(epoch.delivery.socket.receive())
    } catch (error: CancellationException) {
        // Rethrown so cancellation still propagates instead of becoming a failed result.
        throw error
    } catch (error: Throwable) {
        // Every other error becomes a HouseDeliveryException, and the original cause is dropped.
        Result.failure(HouseDeliveryException())
    }
}
