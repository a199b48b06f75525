/*
 * Turns typed gateway text into a GatewayEndpoint. For example, "[::1]:9000" gives host "::1" and
 * port 9000, "gw:80" gives "gw" and port 80, and plain "gw" takes port 18447. Bad input throws
 * IllegalArgumentException.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.runtime.GatewayEndpoint

object GatewayEndpointParser {
    fun parse(value: String, defaultPort: Int = DEFAULT_GATEWAY_PORT): GatewayEndpoint {
        val trimmed = value.trim()
        require(trimmed.isNotEmpty())
        val host: String
        val portText: String?
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            // Rejects both a missing ']' (end = -1) and an empty "[]" (end = 1).
            require(end > 1)
            host = trimmed.substring(1, end)
            val suffix = trimmed.substring(end + 1)
            portText = when {
                suffix.isEmpty() -> null
                suffix.startsWith(":") && suffix.length > 1 -> suffix.substring(1)
                else -> throw IllegalArgumentException("Invalid bracketed endpoint.")
            }
        } else {
            // Unbracketed text allows one colon at most, so bare IPv6 such as "a:b:c" fails.
            require(trimmed.count { it == ':' } <= 1)
            val separator = trimmed.lastIndexOf(':')
            host = if (separator < 0) trimmed else trimmed.substring(0, separator)
            portText = if (separator < 0) null else trimmed.substring(separator + 1)
        }
        require(host.isNotBlank())
        require(host.none { it.isWhitespace() })
        require('/' !in host)
        val port = if (portText != null) {
            require(portText.isNotEmpty() && portText.all(Char::isDigit))
            // A digit string too large for Int yields null, which requireNotNull rejects.
            requireNotNull(portText.toIntOrNull())
        } else {
            defaultPort
        }
        return GatewayEndpoint(host, port)
    }

    private const val DEFAULT_GATEWAY_PORT = 18447
}
