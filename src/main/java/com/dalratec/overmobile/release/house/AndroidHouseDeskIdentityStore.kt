/*
 * Builds the encrypted desk identity store, keeping its encrypted seed as one string in a private
 * shared preferences file and pairing it with AndroidKeystoreHouseSessionCipher.
 */
package com.dalratec.overmobile.release.house

import android.content.Context

internal fun createAndroidHouseDeskIdentityStore(context: Context): EncryptedHouseDeskIdentityStore {
    val preferences = context.applicationContext.getSharedPreferences(
        "overmobile_prod_desk_identity",
        Context.MODE_PRIVATE,
    )
    return EncryptedHouseDeskIdentityStore(
        cipher = AndroidKeystoreHouseSessionCipher(),
        blobs = object : HouseEncryptedBlobStore {
            override fun read(): String? = preferences.getString("encrypted_seed", null)
            // commit() writes synchronously and reports whether the value was persisted.
            override fun write(value: String): Boolean =
                preferences.edit().putString("encrypted_seed", value).commit()
            // Clearing throws IllegalStateException instead of removing the seed.
            override fun clear(): Boolean = error("Desk identity cannot be cleared implicitly.")
        },
    )
}
