/*
 * Renders one selectable slot chip as lazy-list item content, reading the slot string at the given
 * index. Every chip built with the same selectedSlot state shares it: a tap writes the slot into
 * it, so the chips recompose and only matching ones are highlighted.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Плашка одного слота: дата (дд.мм) над временем (чч:мм), выбранный слот выделяется цветом.
 */
internal class CheckoutSlotItem(
    private val items: List<String>,
    private val palette: PapaPizzaColors,
    private val selectedSlot: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int): Unit {
        // The index must lie within items, or this throws.
        val slot = items[index]
        // Selection is by string equality, so duplicate slot strings in items would all show as
        // selected.
        val selected = slot == selectedSlot.value
        // The click writes into the shared state, so the previously selected chip loses its colour
        // on recomposition without extra bookkeeping.
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) palette.deepInk else palette.paper)
                .clickable { selectedSlot.value = slot }
                .padding(
                    horizontal = 12.dp,
                    vertical = 8.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Expects text shaped like yyyy-MM-ddTHH:mm: characters 8–9 are the day and 5–6 the
            // month, giving dd.MM; a shorter string throws StringIndexOutOfBoundsException.
            val day = slot.substring(
                8,
                10,
            ) + "." + slot.substring(
                5,
                7,
            )
            Text(
                day,
                style = MobileTypo.text(
                    11,
                    FontWeight.Medium,
                ),
                color = if (selected) Color.White.copy(alpha = 0.78f) else palette.muted,
            )
            // Characters 11–15 are HH:mm, so any seconds or zone suffix are not shown.
            Text(
                slot.substring(
                    11,
                    16,
                ),
                style = MobileTypo.number(
                    14,
                    FontWeight.Bold,
                ),
                color = if (selected) Color.White else palette.ink,
            )
        }
    }
}
