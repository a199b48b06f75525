/*
 * Checks a member's session, lease, slot and counter values, turns them into a fixed
 * newline-joined ASCII context, and derives per-lane key material from it. lane decodes a 32-byte
 * credential, hashes the context with SHA-256, and uses HMAC-SHA256 under the credential to make a
 * lane key. The same hash and lane byte also form the selector and prologue returned in an
 * IndependentControlLane.
 */
package com.dalratec.overmobile.runtime

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class IndependentControlContext(
    val memberId: String,
    val clientSessionId: String,
    val managerSessionId: String,
    val clientLeaseId: String,
    val managerLeaseId: String,
    val clientSlot: Int,
    val managerSlot: Int,
    val routeEpoch: Long,
    val generation: Long,
) {
    init {
        val identities = listOf(
            memberId,
            clientSessionId,
            managerSessionId,
            clientLeaseId,
            managerLeaseId,
        )
        // Each identity is 1 to 128 characters from a set without newlines, so no value can
        // contain the separator that contextBytes uses to join the fields.
        require(identities.all { ID.matches(it) }) {
            "Independent Control context identity is invalid."
        }
        require(clientSlot in 1..OverviewClientRouteId.MAX_CLIENT_SLOT)
        require(managerSlot in 1..OverviewClientRouteId.MAX_MANAGER_SLOT)
        // MAX_INTEGER is 2^53 - 1, the largest integer a double holds exactly; zero and negatives
        // are rejected as well.
        require(routeEpoch in 1..MAX_INTEGER)
        require(generation in 1..MAX_INTEGER)
    }

    fun contextBytes(): ByteArray = buildString {
        append("overhouse-overview-independent-control/v1").append('\n')
        append(
            listOf(
                memberId,
                clientSessionId,
                managerSessionId,
                clientLeaseId,
                managerLeaseId,
                clientSlot,
                managerSlot,
                routeEpoch,
                generation,
                DIRECTION,
            ).joinToString("\n")
        )
    }.toByteArray(Charsets.US_ASCII)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun lane(credential: RuntimeCredential, lane: String): IndependentControlLane {
        val credentialValue = credential.value
        require(AUTH.matches(credentialValue)) { "Independent Control credential is invalid." }
        // A 32-byte key encodes to 43 unpadded base64url characters; this restores the single '='
        // that such an encoding ends with.
        val psk = Base64.getUrlDecoder().decode("$credentialValue=")
        // 43 characters carry 258 bits for 256 bits of key, so re-encoding must match exactly to
        // reject a last character whose two spare bits are set.
        require(
            psk.size == 32 &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(psk) == credentialValue
        ) { "Independent Control credential is invalid." }
        val laneByte = when (lane) {
            "main" -> byteArrayOf(1)
            "input" -> byteArrayOf(2)
            else -> throw IllegalArgumentException("Independent Control lane is invalid.")
        }
        val contextHash = MessageDigest.getInstance("SHA-256").digest(contextBytes())
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(psk, "HmacSHA256"))
        val laneInput = "overhouse-overview-lane/v1\u0000"
            .toByteArray(Charsets.US_ASCII) + contextHash + laneByte
        val laneKey = mac.doFinal(laneInput)
        // The decoded credential is zeroed once the HMAC has produced the lane key.
        psk.fill(0)
        // The selector is 38 bytes: the 4-byte tag, version byte 1, the 32-byte context hash and
        // the lane byte; the prologue puts the same hash and lane byte after its own label.
        return IndependentControlLane(
            selector = "OVIC".toByteArray(Charsets.US_ASCII) +
                byteArrayOf(1) +
                contextHash +
                laneByte,
            psk = laneKey,
            prologue = "overhouse-overview-noise/v1\u0000"
                .toByteArray(Charsets.US_ASCII) + contextHash + laneByte,
        )
    }

    companion object {
        const val CONTRACT = "overview-independent-control/v1"
        const val DIRECTION = "manager-to-client"
        const val MAX_INTEGER = (1L shl 53) - 1
        private val ID = Regex("[A-Za-z0-9._:-]{1,128}")
        private val AUTH = Regex("[A-Za-z0-9_-]{43}")
    }
}
