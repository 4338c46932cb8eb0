/*
 * Draws a pill-shaped badge in saffron-soft with a tomato flame and the word "Хит". Both are
 * scaled from one fontSize, so the icon stays one unit larger than the text.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The "Хит" badge of a popular dish, sized by [fontSize]. */
@Composable
fun PopularBadge(fontSize: Int = 12) {
    val palette = MobilePalette.current
    Row(
        Modifier.clip(CircleShape).background(palette.saffronSoft).padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Example: the default fontSize 12 gives a 13 dp flame beside text styled at size 12.
        AppIcon(AppSymbol.FLAME, palette.tomato, (fontSize + 1).dp)
        Text("Хит", color = palette.ink, style = MobileTypo.display(fontSize, FontWeight.SemiBold))
    }
}
