package com.dalratec.overmobile.release.house

import android.content.SharedPreferences

private class SharedPreferencesEncryptedBlobStore(
    private val preferences: SharedPreferences,
) : HouseEncryptedBlobStore {
    override fun read(): String? = preferences.getString("session_blob", null)

    /**
     * commit() writes synchronously, so a failed disk write is reported as false.
     */
    override fun write(value: String): Boolean = preferences.edit()
        .putString("session_blob", value)
        .commit()

    override fun clear(): Boolean = preferences.edit()
        .remove("session_blob")
        .commit()
}
