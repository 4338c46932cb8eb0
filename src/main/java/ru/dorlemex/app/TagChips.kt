/*
 * Lays a dish's tags out in one row of pill chips. Each chip uses its tag's colour at 12 percent
 * opacity as the fill, and the same colour at full strength for the text and icon. The row neither
 * wraps nor scrolls.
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

/** A dish's tags as small tinted chips, each in the tag's own colour and symbol. */
@Composable
fun TagChips(tags: List<MenuTagDto>, fontSize: Int = 12) {
    val palette = MobilePalette.current
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        tags.forEach { tag ->
            val tint = tag.displayColor(palette.tomato)
            Row(
                Modifier.clip(CircleShape).background(tint.copy(alpha = 0.12f)).padding(horizontal = 7.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null symbol drops the icon, leaving text only. The icon's dp size equals
                // fontSize, e.g. 12 dp by default.
                tag.appSymbol()?.let { AppIcon(it, tint, fontSize.dp) }
                Text(tag.name, color = tint, style = MobileTypo.text(fontSize, FontWeight.Medium))
            }
        }
    }
}
