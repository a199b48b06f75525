/*
 * Validates decoded House JSON strictly: each helper reads one key, demands the exact stored JSON
 * type, and throws on a missing key, a null or a mismatch. parseHouseContract runs a block and
 * turns any exception it throws into a bare HouseContractException, dropping message and cause.
 * The string helpers build on requireString, adding trim, length, UUID, timestamp and token rules.
 * A second group classifies address text: isIpLiteral accepts only canonical dotted or compressed
 * forms, and the range checks build on it.
 */
package com.dalratec.overmobile.release.house

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val SAFE_CONTRACT_MESSAGE = "House 응답 계약이 올바르지 않습니다."
private val URL_SAFE_TOKEN = Regex("[A-Za-z0-9_-]+")
private val IPV6_CHARACTERS = Regex("[0-9a-f:]+")

/**
 * A HouseContractException is also rethrown as a new instance, so a message or cause set deeper
 * never reaches the caller.
 */
internal inline fun <T> parseHouseContract(block: () -> T): T = try {
  block()
} catch (e: HouseContractException) {
  throw HouseContractException()
} catch (e: Exception) {
  throw HouseContractException()
}

internal fun objectValue(json: String): JSONObject {
  // Bounds the raw text before parsing: "{}" (2 chars) is the shortest accepted and anything over
  // 1,048,576 chars is refused unparsed; non-object JSON makes the JSONObject constructor throw.
  require(json.length in 2..1_048_576)
  return JSONObject(json)
}

internal fun JSONObject.requireExactKeys(vararg expected: String) {
  // Compared as sets, so key order does not matter, but one extra or one missing key fails;
  // duplicate expected names collapse.
  require(keyNames().toSet() == expected.toSet()) { "keys:${expected.joinToString(",")}" }
}

internal fun JSONObject.keyNames(): List<String> =
  buildList(length()) { val keys = this@keyNames.keys(); while (keys.hasNext()) add(keys.next()) }

internal inline fun <reified T> JSONObject.requireTyped(key: String): T {
  require(has(key) && !isNull(key))
  // The reified cast checks the class org.json stored, so a Boolean key holding the string "true"
  // fails.
  return get(key) as? T ?: throw IllegalArgumentException()
}

internal fun JSONArray.requireObject(index: Int): JSONObject {
  // opt gives null past the end, so an out-of-range index fails like a non-object element.
  return opt(index) as? JSONObject ?: throw IllegalArgumentException()
}

internal fun JSONObject.requireString(key: String): String {
  require(has(key) && !isNull(key)) { "string_missing:$key" }
  return get(key) as? String ?: throw IllegalArgumentException()
}

internal fun JSONObject.requireString(key: String, expected: String): String =
  requireString(key).also { require(it == expected) { "string_value:$key" } }

internal fun JSONObject.requireNonBlankString(key: String): String {
  val value = requireString(key)
  require(value.isNotBlank()) { "string_blank:$key" }
  // Surrounding whitespace is rejected, not trimmed: " abc" fails while "abc" passes.
  require(value == value.trim()) { "string_trim:$key" }
  require(value.length <= 8_192) { "string_length:$key" }
  return value
}

internal fun JSONObject.requireBoolean(key: String): Boolean = requireTyped(key)

internal fun JSONObject.requireBoolean(key: String, expected: Boolean): Boolean =
  requireBoolean(key).also { require(it == expected) }

internal fun JSONObject.requireInteger(key: String, range: IntRange): Int {
  require(has(key) && !isNull(key))
  // org.json stores a number as Int or Long depending on size; any other type, such as a
  // fractional value, is rejected.
  val value: Int = when (val number = get(key)) {
    is Int -> number
    is Long -> {
      // Range check before toInt, so 3000000000 fails here instead of wrapping to a negative Int.
      require(number in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
      number.toInt()
    }
    else -> throw IllegalArgumentException()
  }
  require(value in range)
  return value
}

internal fun JSONObject.requirePositiveLong(key: String): Long {
  require(has(key) && !isNull(key))
  val value = when (val number = get(key)) {
    is Int -> number.toLong()
    is Long -> number
    else -> throw IllegalArgumentException()
  }
  // Zero and negatives fail; the only upper bound is Long.MAX_VALUE.
  require(value > 0)
  return value
}

internal fun JSONObject.requireStringList(key: String): List<String> {
  val array = requireArray(key)
  return buildList(array.length()) {
    for (index in 0 until array.length()) {
      // Each element must be a string with no surrounding whitespace; an empty array gives an
      // empty list, and no per-element length cap applies.
      val value = array.opt(index) as? String ?: throw IllegalArgumentException()
      require(value.isNotBlank() && value == value.trim())
      add(value)
    }
  }
}

internal fun JSONObject.requireCanonicalUuid(key: String): String =
  validateCanonicalUuid(requireNonBlankString(key))

internal fun validateCanonicalUuid(value: String): String {
  // Round-tripping through UUID rejects forms fromString tolerates, such as uppercase hex, so only
  // the lowercase 36-char form passes.
  require(UUID.fromString(value).toString() == value) { "uuid" }
  return value
}

// Some callers read it as an extension of the checked string.
@JvmName("validateCanonicalUuidOf")
internal fun String.validateCanonicalUuid(): String = validateCanonicalUuid(this)

internal fun JSONObject.requireInstant(key: String): Instant {
  val value = requireNonBlankString(key)
  // Only UTC offsets pass; a value ending in +09:00 fails even though it would parse.
  require(value.endsWith("Z") || value.endsWith("+00:00"))
  return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
}

internal fun JSONObject.requireUrlSafeToken(key: String): String {
  val value = requireNonBlankString(key)
  require(URL_SAFE_TOKEN.matches(value))
  return value
}

internal fun requireValidWebsocketUrl(value: String) {
  // URI throws on malformed syntax; query string and port are not checked.
  val uri = URI(value)
  require(uri.scheme == "wss")
  require(!uri.host.isNullOrBlank())
  require(uri.userInfo == null)
  require(uri.fragment == null)
  require(uri.path == "/api/native/v2/signaling/ws")
}

internal fun isSharedNetworkAddress(value: String): Boolean =
  isIpLiteral(value) &&
    !value.contains(':') &&
    value.startsWith("10.253.") &&
    value != "10.253.0.0" &&
    value != "10.253.255.255"

internal fun isTailscaleAddress(value: String): Boolean {
  if (!isIpLiteral(value) || value.contains(':')) return false
  val parts = value.split('.')
  return parts[0] == "100" && parts[1].toInt() in 64..127
}

internal fun isIpLiteral(value: String): Boolean {
  // IPv6 text must already equal what canonicalIpv6 produces: "2001:db8::1" passes, but
  // "2001:0db8::1", uppercase hex or a % zone id fails.
  if (value.contains(':')) return IPV6_CHARACTERS.matches(value) && !value.contains('%') &&
    runCatching {
      val address = InetAddress.getByName(value) as? Inet6Address
      address != null && value == canonicalIpv6(address.address)
    }.getOrDefault(false)
  val parts = value.split('.')
  return parts.size == 4 && parts.all {
    it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) &&
      (it == "0" || !it.startsWith('0')) && it.toInt() in 0..255
  }
}

internal fun isGlobalPublicIpLiteral(value: String): Boolean {
  if (!isIpLiteral(value)) return false
  // The text was just checked as a literal, so getByName only parses it and needs no name lookup.
  val bytes = runCatching { InetAddress.getByName(value).address }.getOrNull() ?: return false
  return when (bytes.size) {
    4 -> isGlobalPublicIpv4(bytes)
    16 -> isGlobalPublicIpv6(bytes)
    else -> false
  }
}

private fun isGlobalPublicIpv4(bytes: ByteArray): Boolean {
  val first = bytes[0].toInt() and 255
  val second = bytes[1].toInt() and 255
  val third = bytes[2].toInt() and 255
  // A match in any of these reserved or non-routable blocks, including everything from 224 upward,
  // makes the address non-public.
  val private = first == 0 ||
    first == 10 ||
    first == 127 ||
    (first == 100 && second in 64..127) ||
    (first == 169 && second == 254) ||
    (first == 172 && second in 16..31) ||
    (first == 192 && second == 0 && third == 0) ||
    (first == 192 && second == 0 && third == 2) ||
    (first == 192 && second == 168) ||
    (first == 198 && second in 18..19) ||
    (first == 198 && second == 51 && third == 100) ||
    (first == 203 && second == 0 && third == 113) ||
    first >= 224
  return !private
}

private fun isGlobalPublicIpv6(bytes: ByteArray): Boolean {
  val first = bytes[0].toInt() and 255
  val second = bytes[1].toInt() and 255
  val third = bytes[2].toInt() and 255
  val fourth = bytes[3].toInt() and 255
  val documentation =
    (first == 0x20 && second == 0x01 && third in 0..1) ||
      (first == 0x20 && second == 0x01 && third == 0x0D && fourth == 0xB8)
  // Only first bytes 0x20 to 0x3F can pass, minus 2001 with third byte 0 or 1 and 2001:db8.
  if (first !in 0x20..0x3F || documentation) return false
  // Also refuses 3ff0 upward within that block.
  if (first == 0x3F && second in 0xF0..0xFF) return false
  return true
}

// Formats the address with the longest run (at least two) of zero groups compressed to "::".
private fun canonicalIpv6(bytes: ByteArray): String {
  require(bytes.size == 16)
  // Packs byte pairs big-endian into eight 16-bit groups.
  val words = IntArray(8) { index -> ((bytes[index * 2].toInt() and 255) shl 8) or (bytes[index * 2 + 1].toInt() and 255) }
  var bestStart = -1
  var bestLength = 0
  var index = 0
  while (index < words.size) {
    if (words[index] != 0) { index += 1; continue }
    val start = index
    while (index < words.size && words[index] == 0) index += 1
    val length = index - start
    // Strictly greater keeps the first of two equal-length runs.
    if (length >= 2 && length > bestLength) { bestStart = start; bestLength = length }
  }
  return buildString {
    index = 0
    while (index < words.size) {
      if (index == bestStart) {
        append("::")
        index += bestLength
        continue
      }
      // Colons separate groups except right after "::"; groups 2001,db8,0,0,1,0,0,1 give
      // "2001:db8::1:0:0:1", and toString(16) writes lowercase without leading zeros.
      if (isNotEmpty() && last() != ':') append(':')
      append(words[index].toString(16))
      index += 1
    }
  }
}

internal fun JSONObject.requireObject(key: String): JSONObject = requireTyped(key)

internal fun JSONObject.requireArray(key: String): JSONArray = requireTyped(key)
