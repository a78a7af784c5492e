/*
 * Maps an integer index onto a fixed cycle of twelve pastel colors, wrapping indexes that run past
 * the end.
 */
package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color

object ColorPalette {
    private val pastelColors = listOf(
        Color(0xFFFFB3BA),
        Color(0xFFFFDFBA),
        Color(0xFFFFFFBA),
        Color(0xFFBAFFC9),
        Color(0xFFBAE1FF),
        Color(0xFFD4BAFF),
        Color(0xFFFFBAE8),
        Color(0xFFBAFFFF),
        Color(0xFFFFC6BA),
        Color(0xFFE1BAFF),
        Color(0xFFC9FFBA),
        Color(0xFFFFBAD4)
    )

    fun getColor(index: Int): Color {
        // Wraps the index into the list's range, so index 13 gives 13 % 12 = 1, the second color.
        val safeIndex = index % pastelColors.size
        return pastelColors[safeIndex]
    }
}
