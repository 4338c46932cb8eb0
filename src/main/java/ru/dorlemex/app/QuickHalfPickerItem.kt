/*
 * Draws one pill in a lazy row of half choices, taking the item from the shared list by index and
 * passing taps to onSelect. The pill matching selectedId is dark with white text. The clickable
 * modifier ignores taps while enabled is false.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/** One half option of the quick half picker row, drawn as a pill with its name and,
 *  unless it is the selected one, its non-zero price difference. */
@Composable
internal fun LazyItemScope.QuickHalfPickerItem(
  items: List<MenuItemDto>,
  index: Int,
  selectedId: String?,
  priceDelta: (MenuItemDto) -> BigDecimal,
  palette: PapaPizzaColors,
  enabled: Boolean,
  onSelect: (MenuItemDto) -> Unit,
) {
  // index must lie within items, or this lookup throws.
  val item = items[index]
  val active = item.id == selectedId
  // priceDelta is never called for the selected item, so its delta is null and no price text is
  // drawn.
  val delta = if (active) null else priceDelta(item)
  Row(
    modifier = Modifier
      .height(34.dp)
      .clip(CircleShape)
      .background(if (active) palette.deepInk else palette.card)
      .clickable(enabled = enabled) { onSelect(item) }
      .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(5.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(item.name, color = if (active) Color.White else palette.ink, style = MobileTypo.display(13, FontWeight.SemiBold))
    // compareTo ignores scale, unlike BigDecimal equals, so a delta of 0.00 is also treated as
    // zero and hidden.
    if (delta != null && delta.compareTo(BigDecimal.ZERO) != 0) {
      // A positive delta, such as 50, gets a plus sign before its rub text and a muted colour. A
      // negative one goes through MoneyFormat.discount and is coloured basil.
      val text = if (delta > BigDecimal.ZERO) "+${delta.rub}" else MoneyFormat.discount(delta)
      Text(
        text,
        color = if (delta > BigDecimal.ZERO) palette.muted else palette.basil,
        style = MobileTypo.number(11, FontWeight.Bold),
      )
    }
  }
}
