/*
 * Read-only snapshot of a desk session whose defaults mean IDLE, empty deskId, zero sizes, input
 * DISABLED and no error; copy yields changed states.
 */
package com.dalratec.overmobile.desk

data class OverDeskState(
    val phase: OverDeskPhase = OverDeskPhase.IDLE,
    val deskId: String = "",
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val remoteWidth: Int = 0,
    val remoteHeight: Int = 0,
    val inputAllowed: Boolean = false,
    val inputStatus: DeskInputStatus = DeskInputStatus.DISABLED,
    val videoError: String? = null,
    val retryAllowed: Boolean = false,
    val errorMessage: String? = null,
)
