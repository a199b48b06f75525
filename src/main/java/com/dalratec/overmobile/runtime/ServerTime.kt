/*
 * Estimates server wall-clock time from HTTP Date responses plus a monotonic elapsed clock by
 * keeping an offset between the two; nowMillis throws until observeHttpDate has run at least once.
 */
package com.dalratec.overmobile.runtime

class ServerTime(private val elapsed: () -> Long) {
    private var offset: Long? = null
    private var last = 0L

    @Synchronized
    fun observeHttpDate(epochMillis: Long, requestStarted: Long) {
        val responseReceived = elapsed()
        require(epochMillis in 1L..253_402_300_799_000L)
        require(requestStarted in 0L..responseReceived)
        // The server date lies between these bounds relative to the elapsed clock.
        val lower = epochMillis - responseReceived
        // For example, epochMillis 10_000 with requestStarted 100 and responseReceived 300 gives
        // lower 9_700 and upper 10_900.
        val upper = epochMillis + 1_000 - requestStarted
        val current = offset
        if (current != null) {
            // Raises last to the time under the old offset before the offset may shrink, so
            // nowMillis never goes backwards.
            last = maxOf(last, current + responseReceived)
        }
        offset = if (current == null || lower > current) upper else minOf(current, upper)
    }

    @Synchronized
    fun isReady(): Boolean = offset != null

    @Synchronized
    fun nowMillis(): Long {
        val current = checkNotNull(offset) { "Server time is unavailable." }
        val now = current + elapsed()
        // Never let the reported time go backwards.
        last = maxOf(last, now)
        return last
    }
}
