/*
 * Lazily creates or loads the desk identity, keeping its seed encrypted in a blob store and
 * caching the identity in memory after the first success.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import java.security.SecureRandom

internal class EncryptedHouseDeskIdentityStore(
    private val cipher: HouseSessionCipher,
    private val blobs: HouseEncryptedBlobStore,
    private val generateSeed: () -> ByteArray = { ByteArray(32).also { SecureRandom().nextBytes(it) } },
) {
    private var identity: HouseDeskIdentity? = null

    @Synchronized
    fun current(): HouseDeskIdentity {
        identity?.let { return it }
        try {
            val blob = blobs.read()
            // On the first run there is no blob, so a fresh seed is generated; later runs decrypt
            // the stored seed.
            val seed = if (blob == null) generateSeed() else cipher.decrypt(blob)
            try {
                require(seed.size == 32)
                val value = Ed25519HouseDeskIdentity(seed)
                // A new seed is saved only after the key is built, and a failed write throws, so
                // nothing gets cached.
                if (blob == null) check(blobs.write(cipher.encrypt(seed)))
                identity = value
                return value
            } finally {
                // The plaintext seed is zeroed on every path, including failures.
                seed.fill(0)
            }
        } catch (error: Exception) {
            // Every failure, including a wrong seed size, leaves identity null, so the next call
            // retries.
            throw RuntimeAuthorizationException(
                "OverDesk 기기 인증키를 안전하게 읽지 못했습니다.",
                safeToDisplay = true,
            )
        }
    }
}
