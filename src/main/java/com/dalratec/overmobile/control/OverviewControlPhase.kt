/*
 * Connection lifecycle phases stored in OverviewControlState.phase, which starts at IDLE.
 */
package com.dalratec.overmobile.control

enum class OverviewControlPhase {
    IDLE,
    CONNECTING,
    CONNECTED,
    STREAMING,
    RECONNECTING,
    FAILED
}
