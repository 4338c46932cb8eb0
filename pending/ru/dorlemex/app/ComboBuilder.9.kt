/*
 * Renders one row of menu items for picking a half, without holding any state of its own. The
 * caller owns the selected id and receives taps through onSelect, so the highlight moves only
 * after the caller passes back a new selectedId. Each item's price difference comes from the
 * caller's priceDelta.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Quick half-picker row: a title, a lock icon when locked, and a horizontal strip of menu items.
@Composable
private fun QuickHalfPickerRow(
    title: String,
    menuItems: List<MenuItemDto>,
    selectedId: String,
    locked: Boolean,
    enabled: Boolean,
    priceDelta: (MenuItemDto) -> BigDecimal,
    onSelect: (String) -> Unit
) {
    // Colors come from a composition local, so they follow whatever MobilePalette provides here.
    val colors = MobilePalette.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                color = colors.muted,
                style = MobileTypo.text(13, FontWeight.Bold)
            )
            // The lock is only a marker; whether taps work depends on enabled alone.
            if (locked) {
                AppIcon(AppSymbol.LOCK, colors.saffronPressed, 11.dp)
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are the item ids, so duplicate ids would make LazyRow throw. A selectedId that
            // matches no id highlights nothing.
            items(menuItems, key = { it.id }) { menuItem ->
                QuickHalfPickerItem(
                    item = menuItem,
                    selected = menuItem.id == selectedId,
                    priceDelta = priceDelta(menuItem),
                    enabled = enabled,
                    onClick = { onSelect(menuItem.id) }
                )
            }
        }
    }
}
