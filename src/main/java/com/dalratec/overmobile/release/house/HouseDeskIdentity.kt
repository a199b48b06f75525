/*
 * Exposes a public key and signs challenge strings for that identity.
 */
package com.dalratec.overmobile.release.house

internal interface HouseDeskIdentity {
    val publicKey: String
    fun signChallenge(challenge: String): String
}
