/*
 * Holds a lane's selector, key and prologue bytes, copying each array on the way in and on every
 * read so no caller can change the stored values; toString hides them.
 */
package com.dalratec.overmobile.runtime

class IndependentControlLane(
    selector: ByteArray,
    psk: ByteArray,
    prologue: ByteArray,
) {
    private val selectorBytes = selector.copyOf()
    private val pskBytes = psk.copyOf()
    private val prologueBytes = prologue.copyOf()

    fun selector(): ByteArray = selectorBytes.copyOf()

    fun psk(): ByteArray = pskBytes.copyOf()

    fun prologue(): ByteArray = prologueBytes.copyOf()

    override fun toString(): String = "IndependentControlLane(**redacted**)"
}
