/*
 * Video settings that are checked on construction; any value outside the allowed sets or ranges
 * throws IllegalArgumentException.
 */
package com.dalratec.overmobile.control

data class ControlVideoSettings(
    val resolution: String,
    val targetFps: Int,
    val bitrateKbps: Int,
    val previewFps: Int,
) {
    init {
        require(resolution in setOf("720p", "1080p"))
        require(targetFps in setOf(10, 15, 30, 45, 60))
        // Inclusive range: 50000 passes, 50001 throws.
        require(bitrateKbps in 300..50_000)
        require(previewFps in 1..3)
    }
}
