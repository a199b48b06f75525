/*
 * Immutable client state; defaults describe an idle client without remote input.
 */
package com.dalratec.overmobile.client

data class OverviewClientState(
    val phase: OverviewClientPhase = OverviewClientPhase.IDLE,
    val statusMessage: String? = null,
    val remoteInputAvailable: Boolean = false,
)
