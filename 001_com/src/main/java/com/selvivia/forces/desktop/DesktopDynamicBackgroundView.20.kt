package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Draws the layered Genesis background onto the draw scope: stars, speed lines,
// a checkered floor, sparkling stars, a light bar and scanlines.
// Positions are snapped to the pixel grid with pixelSnap(value, pixelSize).
private fun DrawScope.drawGenesisBackgroundLayers(
    pixelSnapPx: Float,
    starPhase: MutableState<Float>,
    speedLinePhase: MutableState<Float>,
    checkerPhase: MutableState<Float>,
    ringPhase: MutableState<Float>
) {
    // ── Layer 1: Star field ──
    for (i in 0 until 30) {
        val seed = i * 17 + 13f
        // Star positions come from the index alone, so the field is the same every frame. The y
        // term is taken mod 0.5, which keeps stars in the top half. For i=0, seed 13 gives x at
        // 30% of the width and y at 41% of the height.
        val sx = pixelSnap((seed * 0.1f % 1f) * size.width, pixelSnapPx)
        val sy = pixelSnap((seed * 0.07f % 0.5f) * size.height, pixelSnapPx)
        // The sign of the sine switches each star between two brightness levels, and the seed
        // shifts each star's timing.
        val twinkle = if (sin(starPhase.value * 3 + seed * 0.5f) > 0) 0.9f else 0.3f
        // Stars alternate between one and two snap units wide.
        val starSize = pixelSnapPx * (1 + i % 2)

        drawRect(
            color = Color.White.copy(alpha = twinkle * 0.8f),
            topLeft = Offset(sx, sy),
            size = Size(starSize, starSize)
        )
    }

    // ── Layer 2: Speed lines ──
    for (i in 0 until 12) {
        val speedLineY = pixelSnap(size.height * (0.15f + i * 0.05f), pixelSnapPx)
        // The position wraps over width + 300 and then shifts by -150, so each line starts 150 px
        // left of the view and leaves 150 px past the right edge.
        val speedLineOffset = pixelSnap((speedLinePhase.value * 200f + i * 60f) % (size.width + 300f) - 150f, pixelSnapPx)
        val lineLength = pixelSnap(80f + (i % 4) * 40f, pixelSnapPx)
        val lineAlpha = 0.15f + (i % 3) * 0.08f

        // Each line is drawn as pixel-sized squares so it stays on the grid.
        val lineSegments = (lineLength / pixelSnapPx).toInt()
        for (seg in 0 until lineSegments) {
            val segX = speedLineOffset + seg * pixelSnapPx
            // Alpha fades along the line from lineAlpha toward 30% of it at the last segment.
            val segAlpha = lineAlpha * (1f - seg.toFloat() / lineSegments * 0.7f)
            // Segments outside the view are not drawn.
            if (segX >= 0 && segX < size.width) {
                drawRect(
                    color = Color(0xFF00D4FF).copy(alpha = segAlpha),
                    topLeft = Offset(segX, speedLineY),
                    size = Size(pixelSnapPx, pixelSnapPx)
                )
            }
        }
    }

    // ── Layer 3: Checkered floor (perspective) ──
    val floorHorizon = size.height * 0.55f
    val checkerRows = 10
    val baseCheckerSize = 32f
    for (row in 0 until checkerRows) {
        val rowDepth = row.toFloat()
        // The scale grows from 1 at row 0 to 3.25 at row 9. Row 9 therefore sits 9 * 12 * 3.25 =
        // 351 px below the horizon.
        val perspectiveScale = 1f + rowDepth * 0.25f
        val rowY = pixelSnap(floorHorizon + rowDepth * 12f * perspectiveScale, pixelSnapPx)
        val rowAlpha = 0.5f - rowDepth * 0.04f
        val tileSize = baseCheckerSize * perspectiveScale

        val effectiveWidth = size.width * perspectiveScale
        val startX = (size.width - effectiveWidth) / 2
        val checkerSize = pixelSnap(tileSize, pixelSnapPx).coerceAtLeast(pixelSnapPx)
        // Two extra columns, plus starting at col -1, cover the scroll shift so neither edge shows
        // a gap.
        val cols = (effectiveWidth / checkerSize).toInt() + 2
        val rowHeight = pixelSnap(10f * perspectiveScale, pixelSnapPx).coerceAtLeast(pixelSnapPx)

        // The light/dark pattern repeats every two tiles, so wrapping at 2 * checkerSize scrolls
        // without a visible jump.
        val scrollOffset = pixelSnap((checkerPhase.value * 80f * perspectiveScale) % (checkerSize * 2), pixelSnapPx)

        for (col in -1 until cols) {
            val isLight = (col + row) % 2 == 0
            val cx = pixelSnap(startX + col * checkerSize - scrollOffset, pixelSnapPx)
            if (cx + checkerSize > 0 && cx < size.width) {
                val color = if (isLight) Color(0xFF2E5A8F).copy(alpha = rowAlpha) else Color(0xFF0A1628).copy(alpha = rowAlpha)
                drawRect(
                    color = color,
                    topLeft = Offset(cx.coerceAtLeast(0f), rowY),
                    size = Size(checkerSize.coerceAtMost(size.width - cx.coerceAtLeast(0f)), rowHeight)
                )
            }
        }
    }

    // ── Layer 4: Floating sparkle stars ──
    for (i in 0 until 5) {
        val baseX = size.width * (0.18f + i * 0.17f)
        val baseY = size.height * (0.28f + (i % 2) * 0.12f)
        val hoverY = pixelSnap(sin(ringPhase.value + i * 0.8f) * 12f, pixelSnapPx)
        val starTwinkle = if (sin(ringPhase.value * 2 + i) > 0) 1f else 0.6f
        
        val px = pixelSnap(baseX + cos(ringPhase.value * 0.5f + i) * 16f, pixelSnapPx)
        val py = pixelSnap(baseY + hoverY, pixelSnapPx)
        
        val starArmSize = pixelSnapPx * 1.5f
        val coreColor = Color.White.copy(alpha = starTwinkle)
        val midColor = Color(0xFFCCE6FF).copy(alpha = starTwinkle * 0.7f)
        val haloColor = Color(0xFF99CCFF).copy(alpha = starTwinkle * 0.4f)

        // Squares anchor at their top-left corner. An offset of -3 arms above and +2 below is
        // therefore symmetric around the centre square.
        val outerOffset = starArmSize * 2
        drawRect(color = haloColor, topLeft = Offset(px, py - starArmSize * 3), size = Size(starArmSize, starArmSize))
        drawRect(color = haloColor, topLeft = Offset(px, py + outerOffset), size = Size(starArmSize, starArmSize))
        drawRect(color = haloColor, topLeft = Offset(px - starArmSize * 3, py), size = Size(starArmSize, starArmSize))
        drawRect(color = haloColor, topLeft = Offset(px + outerOffset, py), size = Size(starArmSize, starArmSize))

        val midOffset = starArmSize
        drawRect(color = midColor, topLeft = Offset(px, py - starArmSize * 2), size = Size(starArmSize, starArmSize))
        drawRect(color = midColor, topLeft = Offset(px, py + midOffset), size = Size(starArmSize, starArmSize))
        drawRect(color = midColor, topLeft = Offset(px - starArmSize * 2, py), size = Size(starArmSize, starArmSize))
        drawRect(color = midColor, topLeft = Offset(px + midOffset, py), size = Size(starArmSize, starArmSize))

        drawRect(color = coreColor, topLeft = Offset(px, py - starArmSize), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px - starArmSize, py), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px, py), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px + starArmSize, py), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px, py + starArmSize), size = Size(starArmSize, starArmSize))
    }

    // ── Layer 5: Light bar ──
    val lightBarY = pixelSnap(size.height * 0.02f, pixelSnapPx)
    val lightBarHeight = pixelSnapPx * 2
    val segmentCount = (size.width / pixelSnapPx).toInt()
    for (i in 0 until segmentCount) {
        val x = i * pixelSnapPx
        val distFromCenter = abs(x - size.width / 2) / (size.width / 2)
        val alpha = (0.4f - distFromCenter * 0.35f).coerceAtLeast(0f)
        // Alpha falls from 0.4 at the centre to 0.05 at the edges, so the outermost columns fail
        // this test.
        if (alpha > 0.05f) {
            drawRect(
                color = Color(0xFF0099FF).copy(alpha = alpha),
                topLeft = Offset(x, lightBarY),
                size = Size(pixelSnapPx, lightBarHeight)
            )
        }
    }

    // ── Layer 6: Scanlines ──
    for (y in 0..(size.height / 2).toInt()) {
        drawRect(
            color = Color.Black.copy(alpha = 0.12f),
            topLeft = Offset(0f, y * 2f),
            size = Size(size.width, 1f)
        )
    }
}
