/*
 * Draws one catalog dish as a tappable card. The photo sits on the left; a column beside it holds
 * the name, at most two tags, the description and a price line. The price line ends in either a
 * plus button or a quantity stepper. Whichever control is shown reports its centre in root
 * coordinates into remembered state. Every add or quantity change passes along the last recorded
 * centre, so the caller can start an effect from that spot.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * One dish of the catalog: photo, name with the popular badge and tags, description and price.
 * Tapping the row calls [onClick] (the product sheet); the "+" calls [onAddToCart] with its centre
 * in root coordinates; once a single-size dish is in the cart the +/- stepper calls
 * [onQuantityChange] with the new quantity and that centre.
 */
@Composable
fun MobileProductRow(
    item: MenuItemDto,
    qty: Int,
    onClick: () -> Unit,
    onAddToCart: (Offset) -> Unit,
    onQuantityChange: (Int, Offset) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = MobilePalette.current
    // Holds the last centre the visible control reported; until it is first measured it is
    // Offset.Zero.
    val center = remember { mutableStateOf(Offset.Zero) }
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(palette.card)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FoodPhoto(item.secureImageUrl, item.name, Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, color = palette.ink, style = MobileTypo.display(16, FontWeight.Bold), maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (item.isPopular || item.tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (item.isPopular) PopularBadge(10)
                    // Shows at most the first two tags, so the row never grows wider than two
                    // chips.
                    TagChips(item.tags.take(2), 10)
                }
            }
            item.description?.let {
                Text(it, color = palette.muted, style = MobileTypo.text(13), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing minPrice is shown as zero. A dish with more than one active size gets
                // the "от" prefix, because minPrice is then only the cheapest size.
                val price = (item.minPrice ?: BigDecimal.ZERO).rub
                Text(
                    if (item.activeSizes.size > 1) "от $price" else price,
                    color = palette.ink,
                    style = MobileTypo.number(15),
                )
                Spacer(Modifier.weight(1f))
                // The same tracking modifier goes on whichever control is shown, so the centre
                // always belongs to the visible control.
                val tracked = Modifier.trackCenterInRoot { center.value = it }
                // The stepper needs both a quantity in the cart and a quick-addable dish.
                // Otherwise the plus button stays even when qty is above zero, as for a dish with
                // several sizes.
                if (qty > 0 && item.isQuickAddable) {
                    // With min = 0 the stepper can step down to zero, and onQuantityChange
                    // receives 0 together with the centre.
                    QuantityStepper(qty, { onQuantityChange(it, center.value) }, tracked, min = 0)
                } else {
                    AddButton(34.dp, tracked) { onAddToCart(center.value) }
                }
            }
        }
    }
}
