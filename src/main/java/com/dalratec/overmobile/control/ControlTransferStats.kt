/*
 * Received-stream figures: frame rate, megabits per second and total bytes, labeled by path.
 */
package com.dalratec.overmobile.control

data class ControlTransferStats(
    val path: String,
    val receivedFps: Double,
    val receivedMbps: Double,
    val receivedBytes: Long,
)
