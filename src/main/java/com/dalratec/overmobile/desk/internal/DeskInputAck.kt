/*
 * Value returned by sendInput: event id, acceptance flag and detail text.
 */
package com.dalratec.overmobile.desk.internal

internal data class DeskInputAck(
    val eventId: Long,
    val accepted: Boolean,
    val detail: String,
)
