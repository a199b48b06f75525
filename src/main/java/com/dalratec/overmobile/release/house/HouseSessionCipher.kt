package com.dalratec.overmobile.release.house

/**
 * Encrypts bytes to a printable blob and back.
 */
internal interface HouseSessionCipher {
    fun encrypt(plaintext: ByteArray): String

    fun decrypt(blob: String): ByteArray
}
