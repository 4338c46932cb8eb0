/*
 * Draws one tile in a lazy list of combo choices, and a tap picks that menu item for one combo
 * slot. The choice is stored in a shared snapshot map keyed by slot index. A tap therefore
 * recomposes every tile of that slot and moves the highlight.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class ComboChoiceItem(
  private val items: List<MenuItemDto>,
  private val genericChoices: SnapshotStateMap<Int, String>,
  private val slot: ComboSlotDto,
  private val palette: PapaPizzaColors,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val dto = items[index]
    // A tile is selected only when this slot's map entry equals this item's id. With no entry the
    // lookup gives null, and no tile is highlighted.
    val selected = genericChoices[slot.slotIndex] == dto.id
    // Clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so the padded edge is tappable too.
    Column(
      modifier =
        Modifier
          .width(108.dp)
          .clip(RoundedCornerShape(16.dp))
          .background(if (selected) palette.deepInk else palette.card)
          .clickable(
            // Picks this item for the slot.
            onClick = remember(genericChoices, slot, dto) { { genericChoices[slot.slotIndex] = dto.id } },
          ).padding(8.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      FoodPhoto(dto.secureImageUrl, dto.name, Modifier.size(86.dp).clip(RoundedCornerShape(12.dp)))
      // Equal min and max lines keep every label two lines tall, so the tiles line up.
      Text(
        dto.name,
        style = MobileTypo.text(12, FontWeight.SemiBold),
        color = if (selected) Color.White else palette.ink,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        minLines = 2,
      )
    }
  }
}
