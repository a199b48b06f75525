/*
 * Tailscale backend states, each carrying the exact string form used on the wire.
 */
package com.dalratec.overmobile.release.house

enum class HouseTailscaleState(val wire: String) {
    NO_STATE("NoState"),
    IN_USE_OTHER_USER("InUseOtherUser"),
    NEEDS_LOGIN("NeedsLogin"),
    NEEDS_MACHINE_AUTH("NeedsMachineAuth"),
    STOPPED("Stopped"),
    STARTING("Starting"),
    RUNNING("Running"),
}
