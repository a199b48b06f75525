/*
 * Wraps a non-blank secret of at most 8192 characters, exposing it only internally and redacting
 * it in toString.
 */
package com.dalratec.overmobile.release.house

class HouseSecret(private val rawValue: String) {
    init {
        require(rawValue.isNotBlank())
        require(rawValue.length <= MAX_SECRET_LENGTH)
    }

    internal fun reveal(): String = rawValue

    override fun toString(): String = "HouseSecret(**redacted**)"

    private companion object {
        const val MAX_SECRET_LENGTH = 8192
    }
}
