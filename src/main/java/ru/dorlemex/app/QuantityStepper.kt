/*
 * Shows a pill with a minus button, the current value and a plus button, and leaves the value
 * itself to the caller: each button reports the value minus or plus one through onValueChange.
 * Bounds are kept by disabling a button at min or max, not by clamping. A value passed in outside
 * the range is shown as is, and only the button pointing back toward the range stays enabled.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** − value + within [min]..[max]; each button hands the next value to [onValueChange]. */
@Composable
fun QuantityStepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = 1,
    max: Int = 20,
    large: Boolean = false,
    enabled: Boolean = true,
) {
    val palette = MobilePalette.current
    // The large flag sets both the pill height, 48 versus 36 dp, and the number size, 18 versus
    // 15.
    val height = if (large) 48.dp else 36.dp
    Row(
        modifier.height(height).clip(CircleShape).background(palette.mist),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the default min of 1, minus is disabled at value 1; only a min of 0 or below lets a
        // tap report 0. The content description is what a screen reader, or a test that looks up
        // "Меньше", finds.
        IconButton(onClick = { onValueChange(value - 1) }, enabled = enabled && value > min, modifier = Modifier.semantics { contentDescription = "Меньше" }) {
            AppIcon(AppSymbol.MINUS, palette.ink, 18.dp)
        }
        // The 20 dp minimum width keeps a single digit from making the pill narrower.
        Text("$value", Modifier.widthIn(min = 20.dp), color = palette.ink, style = MobileTypo.number(if (large) 18 else 15), textAlign = TextAlign.Center)
        IconButton(onClick = { onValueChange(value + 1) }, enabled = enabled && value < max, modifier = Modifier.semantics { contentDescription = "Больше" }) {
            AppIcon(AppSymbol.PLUS, palette.ink, 18.dp)
        }
    }
}
