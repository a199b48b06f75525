/*
 * Value returned by connect: media answer SDP, input permission, remote size, port and monitors.
 */
package com.dalratec.overmobile.desk.internal

internal data class DeskHostState(
    val mediaAnswerSdp: String,
    val inputAllowed: Boolean,
    val remoteWidth: Int,
    val remoteHeight: Int,
    val inputPort: Int,
    val selectedMonitor: Int,
    val monitors: List<DeskMonitor>,
    val controlPath: String,
)
