/*
 * Renders one cart line as a row and hands quantity changes back through the onChangeQty callback.
 * Combo lines with exactly two parts get a split thumbnail; every other line shows a single photo.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Draws one line of the cart receipt: the photo, name, price, any
// unavailable or subtitle note, and the quantity stepper.
@Composable
private fun CartReceiptRow(line: CartLine, isUnavailable: Boolean = false, onChangeQty: (Int) -> Unit) {
    val colors = MobilePalette.current
    // The 0.55 alpha fades the whole row, stepper included, but nothing here disables the stepper
    // for unavailable lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isUnavailable) 0.55f else 1f)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The size check protects the indexing below, so a combo with one or three parts falls
        // back to line.imageUrl.
        if (line.isCombo && line.parts.size == 2) {
            // Sorting by slotIndex fixes which half is drawn first, whatever order the parts list
            // holds.
            val ordered = line.parts.sortedBy { it.slotIndex }
            SplitHalfThumbnail(ordered[0].imageUrl, ordered[1].imageUrl, size = 58.dp)
        } else {
            FoodPhoto(
                line.imageUrl,
                line.name,
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
        }
        // weight(1f) gives this column the width left after the 58dp thumbnail and the 12dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The weighted name wraps and ellipsizes after two lines instead of pushing the
                // subtotal off the row.
                Text(line.name, style = MobileTypo.display(16, FontWeight.Bold), color = colors.ink, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.width(8.dp))
                Text(line.lineSubtotal.rub, style = MobileTypo.number(16, FontWeight.Bold), color = colors.ink)
            }
            when {
                // The unavailable note takes precedence, so at most one of the two shows, and a
                // blank subtitle shows nothing.
                isUnavailable -> Text("Сейчас нет в наличии", style = MobileTypo.text(12, FontWeight.Bold), color = colors.danger)
                line.subtitle.isNotBlank() -> Text(line.subtitle, style = MobileTypo.text(13), color = colors.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The row keeps no quantity state; the stepper's new value goes straight to
            // onChangeQty.
            QuantityStepper(line.quantity, onChangeQty, Modifier, 1, 20, true, true)
        }
    }
}
