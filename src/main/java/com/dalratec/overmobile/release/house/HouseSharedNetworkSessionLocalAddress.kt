package com.dalratec.overmobile.release.house

import kotlinx.coroutines.sync.withLock

private class HouseSharedNetworkSessionLocalAddress(
    private val session: HouseSharedNetworkSession,
) {
    /**
     * Polls under the mutex first, then fails if poll leaves state null.
     */
    suspend fun localAddress(): String = session.mutex.withLock {
        session.poll()
        checkNotNull(session.state).address
    }
}
