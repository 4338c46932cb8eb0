/*
 * Shows a ComboRuleDto as one rounded, tappable row on the soft saffron background. The row holds
 * a 72 dp clipped photo, a text column with the name and an optional description, and a half-pizza
 * icon at the end. The whole row, padding included, calls onClick.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A combo rule as a tappable card: picture, name, description; tapping opens the combo builder. */
@Composable
fun ComboBannerCard(rule: ComboRuleDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = MobilePalette.current
    // Modifier order matters here. clip comes before background and clickable, so the fill and the
    // press ripple stay inside the 20 dp corners. clickable comes before padding, so the 12 dp
    // margin is tappable too.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(palette.saffronSoft)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FoodPhoto(rule.imageUrl.toSecureResourceUrl(), rule.name, Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)))
        // weight(1f) gives the text column all the width left after the 72 dp photo and the 22 dp
        // icon, so long text wraps or ellipsizes instead of pushing the icon out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(rule.name, color = palette.ink, style = MobileTypo.display(16, FontWeight.Bold))
            // When description is null, no second line is composed and the column holds just the
            // name.
            rule.description?.let {
                Text(it, color = palette.muted, style = MobileTypo.text(13), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        AppIcon(AppSymbol.HALF_PIZZA, palette.ultramarine, 22.dp)
    }
}
