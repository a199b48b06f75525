/*
 * Reads a WebRTC SDP offer to find the UDP port advertised for video, and checks whether a codec
 * description matches a particular H264 form. videoUdpPort rejects the whole offer with
 * DeskWebRtcException when it is oversized, has other than exactly one video section, has a
 * malformed candidate that passes the filters, or yields no usable candidate.
 */
package com.dalratec.overmobile.desk.internal

internal object DeskWebRtcOffer {
  fun videoUdpPort(sdp: String, sharedAddress: String? = null): Int {
    if (sdp.length > 1_048_576) throw DeskWebRtcException()
    var selected: Pair<Long, Int>? = null
    var videoSections = 0
    var currentVideo = false
    sdp.lineSequence().forEach { raw ->
      val line = raw.removeSuffix("\r")
      if (line.startsWith("m=")) {
        currentVideo = line.startsWith("m=video ")
        if (currentVideo) videoSections += 1
        return@forEach
      }
      if (!currentVideo || !line.startsWith("a=candidate:")) return@forEach
      val fields = line.removePrefix("a=candidate:").split(' ').filter { it.isNotEmpty() }
      if (fields.size < 8) throw DeskWebRtcException()
      // Only component 1 UDP candidates in the video section count, and the address filter runs
      // before field validation, so skipped candidates are checked only for having eight fields.
      if (fields[1] != "1" || !fields[2].equals("udp", ignoreCase = true)) return@forEach
      val address = fields[4]
      if (
        sharedAddress != null && address != sharedAddress ||
          sharedAddress == null && address.startsWith("10.253.")
      ) return@forEach
      if (fields[6] != "typ" || fields[7] !in setOf("host", "srflx", "prflx", "relay")) {
        throw DeskWebRtcException()
      }
      if (!fields[3].matches(Regex("[0-9]+"))) throw DeskWebRtcException()
      if (!fields[5].matches(Regex("[0-9]+"))) throw DeskWebRtcException()
      val priority = fields[3].toLongOrNull()?.takeIf { it in 0..UInt.MAX_VALUE.toLong() } ?: throw DeskWebRtcException()
      val port = fields[5].toIntOrNull()?.takeIf { it in 1..UShort.MAX_VALUE.toInt() } ?: throw DeskWebRtcException()
      val current = selected
      // The highest priority wins and ties keep the first; for example, priority 100 on port 5000
      // and 200 on port 6000 give 6000.
      if (current == null || priority > current.first) selected = priority to port
    }
    val result = selected
    if (videoSections != 1 || result == null) throw DeskWebRtcException()
    return result.second
  }

  /**
   * The name match is case-sensitive, while profile-level-id must start with 4200 or 42e0 in any
   * case followed by two hex digits; null parameters give false.
   */
  fun isCommonH264(name: String?, clockRate: Int?, parameters: Map<String, String>?): Boolean =
    name == "H264" && clockRate == 90_000 && parameters?.get("packetization-mode") == "1" &&
      parameters["profile-level-id"]?.let { it.matches(Regex("(?i)(4200|42e0)[0-9a-f]{2}")) } == true
}
