/*
 * Text signaling socket: receive suspends for the next message, while send and close do not
 * suspend.
 */
package com.dalratec.overmobile.release.house

internal interface HouseSignalingSocket {
    suspend fun receive(): String

    fun send(message: String): Boolean

    fun close()
}
