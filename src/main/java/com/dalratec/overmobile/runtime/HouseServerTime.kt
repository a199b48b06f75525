/*
 * Exposes one shared ServerTime, based on elapsedRealtime, for the whole process. HTTP Date
 * observations feed it, and nowMillis and now read it.
 */
package com.dalratec.overmobile.runtime

import android.os.SystemClock
import java.time.Instant

object HouseServerTime {
    private val clock = ServerTime { SystemClock.elapsedRealtime() }

    fun observeHttpDate(
        epochMillis: Long,
        requestStarted: Long,
    ) {
        clock.observeHttpDate(epochMillis, requestStarted)
    }

    fun isReady(): Boolean = clock.isReady()

    @JvmStatic
    fun nowMillis(): Long = clock.nowMillis()

    @JvmStatic
    fun now(): Instant = Instant.ofEpochMilli(nowMillis())
}
