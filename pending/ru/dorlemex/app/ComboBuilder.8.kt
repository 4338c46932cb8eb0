/*
 * Supplies a per-row graphics-layer transform for a vertical drum picker, where rows shrink, fade
 * and tilt with distance from the center, and a round lock toggle that uses the shared palette.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Kinetic drum row transform: rows away from the center shrink, fade and tilt back.
private fun kineticDrumRowTransform(offset: Float, spacing: Float, isCenter: Boolean, position: Float, graphicsLayer: GraphicsLayerScope) { graphicsLayer.translationY = offset * spacing
                        if (!isCenter) {
                            // Scale shrinks by 0.11 per row of distance, so position 1 gives 0.89
                            // and position 2 gives 0.78.
                            val scale = 1f - (abs(position) * 0.11f)
                            graphicsLayer.scaleX = scale
                            graphicsLayer.scaleY = scale
                            // Fades faster than it shrinks: position 1 gives alpha 0.68 and
                            // position 2 gives 0.36.
                            graphicsLayer.alpha = 1f - (abs(position) * 0.32f)
                            // Rows above the center (negative position) tilt forward and rows
                            // below tilt back, 26 degrees per row.
                            graphicsLayer.rotationX = -position * 26f
                            // Camera distance is set in pixels, so multiplying by density keeps
                            // the perspective the same across screen densities.
                            graphicsLayer.cameraDistance = 12f * graphicsLayer.density
                        }
}

@Composable
private fun LockRoundButton(locked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val current = MobilePalette.current
    // Clipping comes before the background so the fill stays circular, and a disabled button only
    // stops clicks without changing its look.
    Box(
        modifier = Modifier
            .size(40.dp)
            .shadow(4.dp, CircleShape, ambientColor = current.deepInk.copy(alpha = 0.15f))
            .clip(CircleShape)
            .background(if (locked) current.saffron else current.card)
            .border(if (locked) 0.dp else 1.2.dp, if (locked) Color.Transparent else current.line, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        AppIcon(if (locked) AppSymbol.LOCK else AppSymbol.LOCK_OPEN, if (locked) current.onSaffron else current.muted, 16.dp)
    }
}
