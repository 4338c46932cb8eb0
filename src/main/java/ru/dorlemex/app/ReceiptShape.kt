/*
 * Builds a receipt-like outline with rounded top corners and a saw-tooth bottom edge whose teeth
 * hang below the straight sides.
 */
package ru.dorlemex.app

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

class ReceiptShape(private val cornerRadiusDp: Float = 24f, private val toothWidthDp: Float = 16f, private val toothHeightDp: Float = 8f) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val radius = with(density) { cornerRadiusDp.dp.toPx() }
        val toothWidth = with(density) { toothWidthDp.dp.toPx() }
        val toothHeight = with(density) { toothHeightDp.dp.toPx() }
        // The teeth take the last toothHeight pixels, and the sides stop at bottomY, which is
        // never negative.
        val bottomY = (size.height - toothHeight).coerceAtLeast(0f)
        // The radius is capped so both arcs fit within the width and the height above the teeth.
        // For example, a bottomY of 20 caps it at 10.
        val clampedRadius = radius.coerceIn(0f, minOf(size.width / 2f, bottomY / 2f))
        val path = Path().apply {
            moveTo(0f, bottomY)
            lineTo(0f, clampedRadius)
            arcTo(Rect(0f, 0f, clampedRadius * 2f, clampedRadius * 2f), 180f, 90f, false)
            lineTo(size.width - clampedRadius, 0f)
            arcTo(Rect(size.width - clampedRadius * 2f, 0f, size.width, clampedRadius * 2f), 270f, 90f, false)
            lineTo(size.width, bottomY)
            // The tooth count is rounded so the teeth fill the width exactly. A width of 100 with
            // a toothWidth of 16 gives 6 teeth, each about 16.67 wide.
            val teeth = (size.width / toothWidth).roundToInt().coerceAtLeast(1)
            val step = size.width / teeth
            // The path walks from right to left. Each tooth dips to the full height at its
            // midpoint and returns to bottomY at its left end, so the last tooth ends at x 0,
            // where the path started.
            repeat(teeth) { index ->
                val right = size.width - index * step
                lineTo(right - step / 2f, size.height)
                lineTo(right - step, bottomY)
            }
            close()
        }
        return Outline.Generic(path)
    }
}
