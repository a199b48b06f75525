/*
 * Stores one native house session as an encrypted blob, encoding it through the codec before
 * encryption and decoding it after decryption. load treats an unreadable blob as absent and tries
 * to delete it. save and clear report failure as HouseSessionStorageException.
 */
package com.dalratec.overmobile.release.house

import java.nio.charset.StandardCharsets

internal class EncryptedHouseSessionStore(
    private val codec: HouseSessionStorageCodec,
    private val cipher: HouseSessionCipher,
    private val blobs: HouseEncryptedBlobStore,
) : HouseSessionStore {
    override fun load(): HouseNativeSession? {
        // When there is no blob, load returns null without touching the cipher or codec.
        val blob = blobs.read() ?: return null
        return try {
            val bytes = cipher.decrypt(blob)
            try {
                codec.decode(bytes.toString(StandardCharsets.UTF_8))
            } finally {
                // The decrypted bytes are zeroed whether decoding succeeds or throws.
                bytes.fill(0)
            }
        } catch (_: Exception) {
            // A blob that can no longer be read is discarded.
            runCatching { blobs.clear() }
            null
        }
    }

    override fun save(session: HouseNativeSession) {
        val encoded = codec.encode(session).toByteArray(StandardCharsets.UTF_8)
        val blob = try {
            cipher.encrypt(encoded)
        } catch (_: Exception) {
            throw HouseSessionStorageException()
        } finally {
            // The encoded plaintext is zeroed whether encryption succeeds or fails.
            encoded.fill(0)
        }
        // A false result from write counts as a storage failure.
        if (!blobs.write(blob)) throw HouseSessionStorageException()
    }

    override fun clear() {
        if (!blobs.clear()) throw HouseSessionStorageException()
    }
}
