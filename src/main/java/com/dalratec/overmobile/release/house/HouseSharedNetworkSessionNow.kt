package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import java.time.Instant

/**
 * Supplies the clock for expiry checks from HouseServerTime.
 */
private class HouseSharedNetworkSessionNow : () -> Instant {
    override fun invoke(): Instant = HouseServerTime.now()
}
