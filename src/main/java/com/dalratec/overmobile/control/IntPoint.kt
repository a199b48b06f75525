package com.dalratec.overmobile.control

/**
 * A point in the PC's input pixel space.
 */
data class IntPoint(val x: Int, val y: Int)
