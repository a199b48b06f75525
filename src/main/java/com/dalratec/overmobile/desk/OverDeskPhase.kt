/*
 * Six connection phases, IDLE through FAILED, stored in OverDeskState.phase.
 */
package com.dalratec.overmobile.desk

enum class OverDeskPhase {
    IDLE,
    READY,
    REQUESTING,
    CONNECTING,
    CONNECTED,
    FAILED,
}
