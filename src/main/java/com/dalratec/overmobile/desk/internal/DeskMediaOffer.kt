/*
 * Holds SDP text with its media port and an optional shared port.
 */
package com.dalratec.overmobile.desk.internal

internal data class DeskMediaOffer(
    val sdp: String,
    val mediaPort: Int,
    val sharedMediaPort: Int? = null,
)
