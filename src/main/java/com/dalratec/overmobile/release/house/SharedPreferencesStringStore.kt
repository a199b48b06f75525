/*
 * Persists the client instance id in SharedPreferences under one key; writing null removes it, and
 * commit reports whether the write succeeded.
 */
package com.dalratec.overmobile.release.house

import android.content.SharedPreferences

internal class SharedPreferencesStringStore(private val preferences: SharedPreferences) : HouseStringStore {
    override fun read(): String? = preferences.getString("client_instance_id", null)

    override fun write(value: String?): Boolean = preferences.edit()
        .putString("client_instance_id", value)
        .commit()
}
