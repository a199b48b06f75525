package com.dalratec.overmobile.release.house

/** Persists the runtime recovery record. */
interface HouseRuntimeRecoveryStore {
    /**
     * Null means no record is stored.
     */
    fun load(): HouseRuntimeRecoveryRecord?

    fun save(record: HouseRuntimeRecoveryRecord)

    fun clear()
}
