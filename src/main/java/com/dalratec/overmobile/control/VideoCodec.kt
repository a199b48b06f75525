/*
 * Lists the supported video codecs, each with its lowercase wire name.
 */
package com.dalratec.overmobile.control

enum class VideoCodec(val wireName: String) {
    H264("h264"),
    H265("h265")
}
