/*
 * Holds the overview screen's display and input settings as an immutable value, and construction
 * fails on any out-of-range number.
 */
package com.dalratec.overmobile.ui

/** 개요 화면의 화면/입력 옵션. */
data class OverviewUiOptions(
    val pointerMode: PointerMode = PointerMode.JOG,
    val pointerSpeed: Float = 1f,
    val wheelSpeed: Float = 1f,
    val showCursor: Boolean = true,
    val viewOnly: Boolean = false,
    val autoHide: Boolean = false,
    val tileDp: Int = 280,
    val previewFps: Int = 3
) {
    /**
     * Each failed require throws IllegalArgumentException, including from copy(), so tileDp = 500
     * is rejected.
     */
    init {
        require(pointerSpeed in 0.5f..2f)
        require(wheelSpeed in 0.5f..3f)
        require(tileDp in 180..400)
        require(previewFps in 1..3)
    }
}
