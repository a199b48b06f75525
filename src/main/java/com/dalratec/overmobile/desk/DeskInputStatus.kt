/*
 * Five input statuses, DISABLED through FAILED, held in OverDeskState.inputStatus.
 */
package com.dalratec.overmobile.desk

enum class DeskInputStatus {
    DISABLED,
    READY,
    RECOVERING,
    DENIED,
    FAILED,
}
