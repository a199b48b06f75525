/*
 * Returns a per-installation identifier, reusing the stored one when it is 32 lowercase hex
 * characters and otherwise generating and persisting a new one.
 */
package com.dalratec.overmobile.release.house

import java.io.IOException
import java.security.SecureRandom
import kotlin.text.Regex

internal class PersistentClientInstanceIdProvider(
    private val storage: HouseStringStore,
    private val random: SecureRandom = SecureRandom(),
) {
    @Synchronized
    @Throws(HouseInstallationException::class, IOException::class)
    fun get(): String {
        storage.read()?.takeIf { CLIENT_INSTANCE_ID.matches(it) }?.let { return it }

        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Masking with 0xff keeps each byte as two hex digits, so a byte of -1 becomes "ff" rather
        // than a signed value.
        val generated = bytes.joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
        bytes.fill(0)
        if (!storage.write(generated)) throw HouseInstallationException()
        return generated
    }

    private companion object {
        val CLIENT_INSTANCE_ID = Regex("[0-9a-f]{32}")
    }
}
