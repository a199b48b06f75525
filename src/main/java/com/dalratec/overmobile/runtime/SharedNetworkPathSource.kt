/*
 * Factory for shared network paths; open may block and throw InterruptedException, and it takes a
 * BooleanSupplier named active from the caller.
 */
package com.dalratec.overmobile.runtime

import java.util.function.BooleanSupplier

interface SharedNetworkPathSource {
    fun localAddress(): String

    @Throws(InterruptedException::class)
    fun open(
        stage: SharedNetworkStage,
        localChannels: List<SharedNetworkChannel>,
        active: BooleanSupplier
    ): SharedNetworkPath
}
