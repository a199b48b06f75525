/*
 * Implements the engine's SecureStore on private SharedPreferences scoped to one installation,
 * hashing every key and encrypting every value with the Keystore-backed cipher. It also hands out
 * a persistent engine identity through that same store. read, write and identity share this
 * instance's monitor, so identity's read-then-create sequence cannot interleave with other writes
 * made through it.
 */
package com.dalratec.overmobile.release.house

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject
import sharedengine.SecureStore
import sharedengine.Sharedengine

internal class AndroidSharedNetworkIdentity(
    context: Context,
    installationId: String,
) : SecureStore {
    /**
     * The file name embeds the installation id after validateCanonicalUuid, so each installation
     * gets its own preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "overmobile_prod_shared_network_${validateCanonicalUuid(installationId)}",
        Context.MODE_PRIVATE,
    )
    private val cipher = AndroidKeystoreHouseSessionCipher()

    @Synchronized
    override fun read(key: String): ByteArray? = prefs.getString(storageKey(key), null)?.let { cipher.decrypt(it) }

    @Synchronized
    override fun write(key: String, value: ByteArray?) {
        val editor = prefs.edit()
        // A null value deletes the entry, so a later read returns null.
        if (value == null) {
            editor.remove(storageKey(key))
        } else {
            editor.putString(storageKey(key), cipher.encrypt(value))
        }
        // commit is synchronous and returns false on failure, which check turns into an
        // IllegalStateException.
        check(editor.commit()) { "Encrypted network state could not be saved." }
    }

    @Synchronized
    fun identity(): Pair<String, String> {
        read("engine-identity")?.let { value ->
            val root = JSONObject(value.toString(Charsets.UTF_8))
            // The stored JSON holds "id" and "private", and the id must also pass nonzeroUuid
            // before it is returned.
            return HouseSharedNetworkContract.nonzeroUuid(root.getString("id")) to root.getString("private")
        }
        val engineId = UUID.randomUUID().toString()
        val privateKey = Sharedengine.newPrivateKey()
        // The new pair is persisted before it is returned, so later calls get the same identity; a
        // failed commit throws and returns nothing.
        write(
            "engine-identity",
            JSONObject()
                .put("id", engineId)
                .put("private", privateKey)
                .toString()
                .toByteArray(Charsets.UTF_8),
        )
        return engineId to privateKey
    }

    // Preference keys are the hex SHA-256 of the engine's key.
    private fun storageKey(key: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
