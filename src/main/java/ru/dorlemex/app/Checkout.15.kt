/*
 * Draws the small building blocks of a checkout screen: a pill-shaped bonus chip, a payment method
 * tile and a label/value summary line. The chip and the tile share one selection style: when
 * selected, the background switches from the palette's paper colour to deepInk and the content
 * turns white. Both report taps only through the onClick lambda the caller passes, so the caller
 * holds the selection state. All colours come from MobilePalette.current, which must be provided
 * higher in the composition.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Modifier order matters here: clip comes before background so the fill is round, and padding
 * comes after clickable so the padded area also takes taps.
 */
@Composable
private fun BonusChip(title: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MobilePalette.current
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(CircleShape)
            .background(if (selected) colors.deepInk else colors.paper)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = if (selected) Color.White else colors.ink, style = MobileTypo.display(13, FontWeight.Bold))
    }
}

/**
 * The caller's modifier is chained first, so sizing such as width or weight from the parent
 * applies before the minimum height, clip and background.
 */
@Composable
private fun PaymentTile(
    title: String,
    symbol: AppSymbol,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MobilePalette.current
    Row(
        modifier = modifier
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.deepInk else colors.paper)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon uses the same selected-dependent tint as the title, so both flip to white
        // together.
        AppIcon(symbol, if (selected) Color.White else colors.ink, 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(title, color = if (selected) Color.White else colors.ink, style = MobileTypo.display(15, FontWeight.Bold))
    }
}

/**
 * The default tint is read from the palette at each call, so callers override it only to highlight
 * a value.
 */
@Composable
private fun SummaryRow(title: String, value: String, tint: Color = MobilePalette.current.ink) {
    val colors = MobilePalette.current
    // Top alignment keeps the title level with the first line of the value if the value text
    // wraps.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(title, color = colors.muted, style = MobileTypo.text(14))
        Text(value, color = tint, style = MobileTypo.number(15, FontWeight.SemiBold))
    }
}
