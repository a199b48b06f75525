/*
 * Maps touches on a view that shows a scaled, centred stream into input-space coordinates, and
 * tests whether a touch hits the stream area. Both methods fit the stream by the smaller axis
 * ratio. For invalid input, map throws while contains returns false.
 */
package com.dalratec.overmobile.control

import kotlin.math.min
import kotlin.math.roundToInt

object TouchMapper {
    // Maps a view touch onto input coordinates, accounting for the letterboxed stream area.
    fun map(
        x: Float,
        y: Float,
        viewWidth: Int,
        viewHeight: Int,
        streamWidth: Int,
        streamHeight: Int,
        inputWidth: Int,
        inputHeight: Int
    ): IntPoint {
        require(x.isFinite() && y.isFinite()) { "Touch coordinates must be finite." }
        require(viewWidth > 0 && viewHeight > 0) { "View dimensions must be positive." }
        require(streamWidth > 0 && streamHeight > 0) { "Stream dimensions must be positive." }
        require(inputWidth > 0 && inputHeight > 0) { "Input dimensions must be positive." }

        // The smaller ratio keeps the whole stream visible: a 1000x1000 view with a 1920x1080
        // stream gives scale 0.5208, rendered size 1000x562.5 and offsetY 218.75.
        val scale = min(
            viewWidth.toFloat() / streamWidth,
            viewHeight.toFloat() / streamHeight
        )
        val renderedWidth = streamWidth * scale
        val renderedHeight = streamHeight * scale
        val offsetX = (viewWidth - renderedWidth) / 2f
        val offsetY = (viewHeight - renderedHeight) / 2f
        // Touches in the bars clamp to the nearest stream edge.
        val normalizedX = ((x - offsetX) / renderedWidth).coerceIn(0f, 1f)
        val normalizedY = ((y - offsetY) / renderedHeight).coerceIn(0f, 1f)

        // Rounding can reach inputWidth at the far edge, so normalized 1.0 with width 1920 gives
        // 1920, which is clamped to 1919.
        return IntPoint(
            x = (normalizedX * inputWidth)
                .roundToInt()
                .coerceIn(0, inputWidth - 1),
            y = (normalizedY * inputHeight)
                .roundToInt()
                .coerceIn(0, inputHeight - 1)
        )
    }

    // True when the touch lies inside the letterboxed stream area of the view.
    fun contains(
        x: Float,
        y: Float,
        viewWidth: Int,
        viewHeight: Int,
        streamWidth: Int,
        streamHeight: Int
    ): Boolean {
        if (
            !x.isFinite() ||
            !y.isFinite() ||
            minOf(viewWidth, viewHeight, streamWidth, streamHeight) <= 0
        ) {
            return false
        }
        val scale = min(
            viewWidth.toFloat() / streamWidth,
            viewHeight.toFloat() / streamHeight
        )
        val renderedWidth = streamWidth * scale
        val renderedHeight = streamHeight * scale
        val offsetX = (viewWidth - renderedWidth) / 2f
        val offsetY = (viewHeight - renderedHeight) / 2f
        // Half-open ranges leave out the far edges of the rendered area.
        return x in offsetX..<(viewWidth - offsetX) &&
            y in offsetY..<(viewHeight - offsetY)
    }
}
