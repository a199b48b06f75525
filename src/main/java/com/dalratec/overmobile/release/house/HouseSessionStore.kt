/*
 * Persistence contract for a single session: load, save and clear.
 */
package com.dalratec.overmobile.release.house

internal interface HouseSessionStore {
    fun load(): HouseNativeSession?

    fun save(session: HouseNativeSession)

    fun clear()
}
