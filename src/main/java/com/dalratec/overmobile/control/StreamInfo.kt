/*
 * Holds the codec, stream and input sizes, and a generation number.
 */
package com.dalratec.overmobile.control

data class StreamInfo(
    val codec: VideoCodec,
    val streamWidth: Int,
    val streamHeight: Int,
    val inputWidth: Int,
    val inputHeight: Int,
    val generation: Int
)
