/*
 * Draws a 1 dp high dashed horizontal rule in the palette's line colour, filling the available
 * width.
 */
package ru.dorlemex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

/** A thin dashed rule across the width, as on a paper receipt. */
@Composable
fun DashedLine(modifier: Modifier = Modifier) {
    val color = MobilePalette.current.line
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        // The stroke runs along y = 0 from x = 0 to the full canvas width, alternating 6 dp dashes
        // and 4 dp gaps, converted to pixels for the current density.
        drawLine(color, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())))
    }
}
