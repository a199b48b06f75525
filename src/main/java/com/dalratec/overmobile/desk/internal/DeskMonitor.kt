/*
 * Describes one display: index, position, size, label and primary flag.
 */
package com.dalratec.overmobile.desk.internal

internal data class DeskMonitor(
    val index: Int,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val label: String,
    val primary: Boolean,
)
