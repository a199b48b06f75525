/*
 * Holds the endpoints, session identifiers and auth value for an overview client connection, and
 * toString hides every one of them.
 */
package com.dalratec.overmobile.ui

class OverviewClientConnectionRequest(
    val mainEndpoint: String,
    val inputEndpoint: String,
    val clientSessionId: String,
    val generation: String,
    val connectionAuth: String,
    val deviceName: String,
) {
    override fun toString(): String = "OverviewClientConnectionRequest(**redacted**)"
}
