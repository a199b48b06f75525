package com.dalratec.overmobile.release.house

/**
 * One encrypted value in app storage; write and clear report whether the change reached storage.
 */
internal interface HouseEncryptedBlobStore {
    fun read(): String?

    fun write(value: String): Boolean

    fun clear(): Boolean
}
