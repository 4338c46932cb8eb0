/*
 * Draws two photos in one rounded square, each taking half the width.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/** A square of two half photos side by side, for a pizza of two halves. */
@Composable
fun SplitHalfThumbnail(leftUrl: String?, rightUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is a quarter of size, e.g. 64 dp gives 16 dp corners.
    Row(modifier.size(size).clip(RoundedCornerShape(size / 4))) {
        // Modifier.size asks for the full square but is held to the half-width constraint of the
        // weighted Box, so each photo gets a slot of half the width and the full height.
        Box(Modifier.weight(1f).fillMaxHeight()) { FoodPhoto(leftUrl, null, Modifier.size(size)) }
        Box(Modifier.weight(1f).fillMaxHeight()) { FoodPhoto(rightUrl, null, Modifier.size(size)) }
    }
}
