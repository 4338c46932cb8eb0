/*
 * Renders one fixed-size card in a horizontal strip of menu items, picking the item by index from
 * the list it holds. Tapping the card passes the item to onOpen. The add button passes the item to
 * onQuickAdd together with a state holding the button's center in root coordinates.
 * trackCenterInRoot writes that center during layout, so the state is already set by the time a
 * click reads it.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

class RecentOrdersStripItemContent(
    private val items: List<MenuItemDto>,
    private val palette: PapaPizzaColors,
    private val onOpen: (MenuItemDto) -> Unit,
    private val onQuickAdd: (MenuItemDto, MutableState<Offset>) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException unless index is below items.size.
        val item = items[index]
        // The same MutableState survives recomposition, and onQuickAdd receives the state object
        // rather than a single Offset. It holds Offset.Zero until the first layout reports a
        // center.
        val addCenterInRoot = remember { mutableStateOf(Offset.Zero) }
        val cardShape = RoundedCornerShape(16.dp)
        // Clipping comes before background and clickable, so the fill and the click area follow
        // the rounded corners. The click lambda is rebuilt only when onOpen or item changes.
        Row(
            modifier = Modifier
                .width(196.dp)
                .height(72.dp)
                .clip(cardShape)
                .background(palette.card)
                .clickable(onClick = remember(onOpen, item) { { onOpen(item) } })
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FoodPhoto(
                imageUrl = item.secureImageUrl,
                contentDescription = item.name,
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(12.dp))
            )
            // weight(1f) gives the text whatever width is left: 196 minus 20 of padding, 50 for
            // the photo, 32 for the button and two 10 dp gaps leaves 74 dp.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = item.name,
                    style = MobileTypo.display(13, FontWeight.Bold),
                    color = palette.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null minPrice is shown as zero.
                Text(
                    text = (item.minPrice ?: BigDecimal.ZERO).rub,
                    style = MobileTypo.number(12, FontWeight.SemiBold),
                    color = palette.muted
                )
            }
            // The center callback only writes to the remembered state, so it is created once.
            AddButton(
                size = 32.dp,
                // Keeps the add button's center in root coordinates up to date
                modifier = Modifier.trackCenterInRoot(
                    remember { { center: Offset -> addCenterInRoot.value = center } }
                ),
                onClick = remember(onQuickAdd, item) { { onQuickAdd(item, addCenterInRoot) } }
            )
        }
    }
}
