/*
 * Backs the encrypted session and runtime recovery stores with SharedPreferences, each keeping a
 * single string under the session_blob key in a private preferences file.
 */
package com.dalratec.overmobile.release.house

import android.content.Context
import android.content.SharedPreferences

private class SharedPreferencesEncryptedBlobStore(
    private val preferences: SharedPreferences,
) : HouseEncryptedBlobStore {
    override fun read(): String? = preferences.getString("session_blob", null)

    /**
     * commit writes synchronously and returns whether the write succeeded, which is the Boolean
     * callers receive.
     */
    override fun write(value: String): Boolean = preferences.edit()
        .putString("session_blob", value)
        .commit()

    override fun clear(): Boolean = preferences.edit()
        .remove("session_blob")
        .commit()
}

// The session and the runtime recovery record each keep their blob in their own preferences file.
internal fun createAndroidHouseSessionStore(context: Context): HouseSessionStore = EncryptedHouseSessionStore(
    HouseSessionStorageCodec(),
    AndroidKeystoreHouseSessionCipher(),
    SharedPreferencesEncryptedBlobStore(
        context.applicationContext.getSharedPreferences("overmobile_prod_house_session", Context.MODE_PRIVATE),
    ),
)

/**
 * Unlike the session store, this one is built without a storage codec and takes the cipher and
 * blob store directly.
 */
internal fun createAndroidHouseRuntimeRecoveryStore(context: Context): HouseRuntimeRecoveryStore =
    EncryptedHouseRuntimeRecoveryStore(
        AndroidKeystoreHouseSessionCipher(),
        SharedPreferencesEncryptedBlobStore(
            context.applicationContext.getSharedPreferences(
                "overmobile_prod_house_runtime_recovery",
                Context.MODE_PRIVATE,
            ),
        ),
    )
