/*
 * Draws one half of a combo drum: the menu items around a fractional position, each in its own
 * full-size layer that is rotated, shifted, scaled and faded by its distance from the centre. The
 * integer part of the position picks the items, wrapping around the list, and the fraction drives
 * the motion between steps. With reduced motion, only the nearest item is shown, flat and
 * unscaled.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sin

// Draws the item at the current drum position and its two neighbours, wrapping around the list;
// each item is shown as a photo or, without one, as an icon.
@Composable
private fun KineticHalfDrum(
    items: List<MenuItemDto>,
    position: Float,
    diameter: Dp,
    isLeft: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier
) {
    val scheme = MobilePalette.current
    val density = LocalDensity.current
    val diameterPx = with(density) { diameter.toPx() }
    val clip = RectangleShape

    Box(modifier = modifier.clip(clip), contentAlignment = Alignment.Center) {
        // An empty list gets a placeholder and returns before the modulo below, which would
        // otherwise divide by zero.
        if (items.isEmpty()) {
            FoodPhoto(photoUrl = null, accentImageRes = null, modifier = Modifier.fillMaxSize())
            return@Box
        }

        // floor rather than toInt so negative positions work: -0.3 gives base -1 and fraction 0.7.
        val base = floor(position).toInt()
        val fraction = position - base
        for (k in -1..1) {
            val linearIndex = base + k
            // The double modulo keeps negative indices in range: linearIndex -1 with 4 items gives
            // ((-1 % 4) + 4) % 4 = 3.
            val index = ((linearIndex % items.size) + items.size) % items.size
            val item = items[index]
            // Position 2.3 gives offsets -1.3, -0.3 and 0.7 for k = -1, 0 and 1.
            val signedOffset = k - fraction
            val clampedOffset = signedOffset.coerceIn(-1f, 1f)

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val radius = diameterPx / 2.1f
                        // Each step turns 36 degrees, capped at 68, so an offset of -1.3 gives
                        // -46.8 degrees.
                        val angle = if (reduceMotion) 0f else (signedOffset * 36f).coerceIn(-68f, 68f)
                        val distance = abs(clampedOffset)
                        val tangentialLift = abs(sin(Math.toRadians(angle.toDouble()))).toFloat()
                        val scale = if (reduceMotion) 1f else (1f - distance * 0.045f).coerceAtLeast(0.88f)
                        translationX = if (reduceMotion) 0f else signedOffset * radius * 0.34f + tangentialLift * radius * 0.016f
                        rotationY = angle
                        cameraDistance = 36f * this.density
                        // Alpha stays 1 up to distance 0.45, then fades linearly: distance 0.725
                        // gives 0.5 and distance 1 gives 0.
                        alpha = if (reduceMotion) {
                            if (distance < 0.5f) 1f else 0f
                        } else {
                            when {
                                distance <= 0.45f -> 1f
                                else -> 1f - ((distance - 0.45f) / 0.55f)
                            }.coerceIn(0f, 1f)
                        }
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(clip),
                contentAlignment = if (isLeft) Alignment.CenterStart else Alignment.CenterEnd
            ) {
                // requiredSize keeps the tile at the full diameter even when the layer is smaller.
                // The tile is aligned to the start edge on the left half and to the end edge on
                // the right half.
                Box(
                    modifier = Modifier
                        .requiredSize(diameter)
                        .background(scheme.mist),
                    contentAlignment = Alignment.Center
                ) {
                    if (item.secureImageUrl.isNullOrBlank()) {
                        AppIcon(AppSymbol.FORK_KNIFE, scheme.ultramarine.copy(alpha = 0.25f), 28.dp)
                    } else {
                        AsyncImage(item.secureImageUrl, item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
            }
        }
    }
}
