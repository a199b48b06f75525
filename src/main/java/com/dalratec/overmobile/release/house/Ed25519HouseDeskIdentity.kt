/*
 * Holds an Ed25519 key built from a 32-byte seed and exposes its public key as unpadded URL-safe
 * Base64. It signs challenges after prefixing them with a fixed, versioned label and a newline.
 */
package com.dalratec.overmobile.release.house

import java.util.Base64
import kotlin.text.Charsets
import kotlin.text.Regex
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

internal class Ed25519HouseDeskIdentity(seed: ByteArray) : HouseDeskIdentity {
    init {
        require(seed.size == 32)
    }

    private val key = Ed25519PrivateKeyParameters(seed, 0)
    override val publicKey = encode(key.generatePublicKey().encoded)

    override fun signChallenge(challenge: String): String {
        // Only 32 to 128 characters from the URL-safe Base64 alphabet are accepted, and anything
        // else throws before signing.
        require(Regex("[A-Za-z0-9_-]{32,128}").matches(challenge))
        val message = "overhouse-desk-identity-challenge/v1\n$challenge".toByteArray(Charsets.US_ASCII)
        val signer = Ed25519Signer().apply {
            init(true, key)
            update(message, 0, message.size)
        }
        return encode(signer.generateSignature())
    }

    /**
     * The string form never includes key material.
     */
    override fun toString(): String = "HouseDeskIdentity(**redacted**)"

    private fun encode(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
}
