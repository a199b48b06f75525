package com.dalratec.overmobile.control

/**
 * One entry in the PC list; available defaults to true.
 */
data class OverviewPc(
    val id: String,
    val name: String,
    val machineId: String,
    val platform: String,
    val inputWidth: Int,
    val inputHeight: Int,
    val available: Boolean = true
)
