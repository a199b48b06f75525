/*
 * Stages at which a shared network path can be opened, each with its wire string.
 */
package com.dalratec.overmobile.runtime

enum class SharedNetworkStage(val wire: String) {
    PEER("peer"),
    TAILSCALE("tailscale")
}
