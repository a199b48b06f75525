/*
 * Wraps a non-blank secret whose toString hides the value, so the offer's data-class toString
 * prints its ticket redacted.
 */
package com.dalratec.overmobile.runtime

class RuntimeCredential(val value: String) {
    init {
        require(value.isNotBlank()) { "Runtime credential must not be blank." }
    }

    override fun toString(): String = "RuntimeCredential(**redacted**)"
}
