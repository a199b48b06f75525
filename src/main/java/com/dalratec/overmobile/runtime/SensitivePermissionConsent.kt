/*
 * Records whether the user has accepted the current revision of each sensitive permission, using
 * injected read and write functions; forAndroid backs them with a private SharedPreferences file.
 */
package com.dalratec.overmobile.runtime

import android.content.Context

class SensitivePermissionConsent(
    private val readRevision: (String) -> Int,
    private val writeRevision: (String, Int) -> Boolean
) {
    /**
     * A permission counts as accepted only when the stored revision equals its current one, so
     * raising a permission's revision makes earlier consent count as not accepted.
     */
    fun isAccepted(permission: SensitivePermission): Boolean =
        readRevision(permission.key) == permission.revision

    fun accept(permission: SensitivePermission): Boolean {
        // The write result alone is not trusted; the value is read back to confirm it took effect.
        if (writeRevision(permission.key, permission.revision) && isAccepted(permission)) {
            return true
        }
        // Roll back to "not accepted" when the write could not be confirmed.
        writeRevision(permission.key, 0)
        return false
    }

    companion object {
        @JvmStatic
        fun forAndroid(context: Context): SensitivePermissionConsent {
            val preferences =
                context.applicationContext.getSharedPreferences(
                    "overmobile_prod_permission_disclosures",
                    Context.MODE_PRIVATE
                )
            return SensitivePermissionConsent(
                readRevision = { key ->
                    try {
                        preferences.getInt(key, 0)
                    } catch (_: ClassCastException) {
                        // A missing key or a value stored as another type both read as 0, which
                        // matches neither shown revision.
                        0
                    }
                },
                writeRevision = { key, revision ->
                    preferences.edit().putInt(key, revision).commit()
                }
            )
        }
    }
}
