/*
 * Renders one delivery time slot as a rounded tile, chosen by index, and shows a day and a time
 * cut from the slot string. The tile's colours follow the shared selectedSlot state. A click
 * passes the slot and that state to CheckoutSheetSelectSlot, which is remembered with the same two
 * values as keys.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SlotItemContent(private val items: List<String>, private val palette: PapaPizzaColors, private val selectedSlot: MutableState<String?>) {
    @Composable
    operator fun invoke(index: Int) {
        val slot = items.get(index)
        // A null selectedSlot matches no slot, so every tile is then drawn unselected.
        val selected = slot == selectedSlot.value
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) palette.deepInk else palette.paper)
                .clickable(onClick = remember(selectedSlot, slot) { CheckoutSheetSelectSlot(slot, selectedSlot) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This relies on fixed character positions. Characters 8 and 9 become the day and 5
            // and 6 the month, so a slot laid out as year-month-dayThour:minute shows as
            // day.month. A slot shorter than 16 characters throws.
            val day = slot.substring(8, 10) + "." + slot.substring(5, 7)
            // Characters 11 to 15 give the hour:minute part.
            val time = slot.substring(11, 16)
            Text(day, color = if (selected) Color.White.copy(alpha = 0.78f) else palette.muted, style = MobileTypo.text(11, FontWeight.Medium))
            Text(time, color = if (selected) Color.White else palette.ink, style = MobileTypo.number(14, FontWeight.Bold))
        }
    }
}
