/*
 * Renders one half of a combo as a compact card showing the label, the chosen item's name, tags,
 * price and buttons for info and modifiers. The caller passes the item (null before a choice), the
 * selected size name, the lock state and the modifier count. The card only reads these and reports
 * taps through onOpenInfo and onOpenMods, both of which are disabled when enabled is false. A null
 * item shows the placeholder name and hides the tags, price, info button and modifiers button.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Compact card for one half of a combo: label, item name, tags, price
// and the controls for info and modifiers.
@Composable
private fun HalfSummaryCard(
    label: String,
    item: MenuItemDto?,
    sizeName: String?,
    locked: Boolean,
    modCount: Int,
    enabled: Boolean,
    onOpenInfo: () -> Unit,
    onOpenMods: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = MobilePalette.current
    // The info button appears only for a present item that has a description, a composition or
    // nutrition data. A null item gives false.
    val hasInfo = item?.let {
        it.description.nilIfBlank() != null || it.composition.nilIfBlank() != null || it.hasNutrition
    } ?: false
    // Clipping comes before the background so the card colour gets rounded corners. The padding
    // comes after it, so the content sits inside the coloured area.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(p.card)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // заголовок половинки, замок, инфо-кнопка.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label.uppercase(),
                color = p.muted,
                maxLines = 1,
                style = MobileTypo.text(
                    11,
                    FontWeight.Bold
                ),
            )
            if (locked) AppIcon(
                AppSymbol.LOCK,
                p.saffronPressed,
                size = 11.dp
            )
            // Takes the leftover width of the header row, which pushes the info button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            if (hasInfo) {
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .clickable(enabled = enabled, onClick = onOpenInfo),
                    contentAlignment = Alignment.Center,
                ) { AppIcon(AppSymbol.INFO, p.muted, size = 16.dp) }
            }
        }
        // minLines = 2 keeps the name block two lines tall even for short names, so cards placed
        // side by side line up.
        Text(
            item?.name ?: "Выберите",
            color = p.ink,
            style = MobileTypo.display(
                15,
                FontWeight.Bold
            ),
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // фиксированная по высоте строка под значок «популярное» и теги.
        Box(
            Modifier.height(20.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Without an item, or with no badge and no tags, the 20dp box stays empty but still
            // takes its height.
            if (item != null && (item.isPopular || item.tags.isNotEmpty())) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (item.isPopular) PopularBadge(10)
                    // Shows at most the first two tags. Together with the popular badge that makes
                    // up to three chips, which scroll sideways instead of wrapping.
                    TagChips(item.tags.take(2), 10)
                }
            }
        }
        // The price line shows only when there is an item, sizeNamed finds a size for sizeName,
        // and that size has a price.
        item?.sizeNamed(sizeName)?.price?.let {
            Text(
                it.getRub(),
                color = p.muted,
                style = MobileTypo.number(13, FontWeight.SemiBold)
            )
        }
        // Takes the remaining height so the modifiers button sits at the bottom of the card when
        // the caller's modifier gives the card a set height.
        Spacer(Modifier.weight(1f))
        // кнопка допов; подсвечивается, когда допы выбраны.
        if (item?.availableModifiers?.isNotEmpty() == true) {
            // The button is highlighted once any modifier is chosen. For example, modCount 3 gives
            // a saffron background, onSaffron content and "Допы (3)", while 0 gives paper with
            // ultramarine and plain "Допы".
            Row(
                Modifier
                    .height(30.dp)
                    .clip(CircleShape)
                    .background(if (modCount > 0) p.saffron else p.paper)
                    .clickable(enabled = enabled, onClick = onOpenMods)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(AppSymbol.PLUS, if (modCount > 0) p.onSaffron else p.ultramarine, size = 12.dp)
                Text(
                    if (modCount > 0) "Допы ($modCount)" else "Допы",
                    color = if (modCount > 0) p.onSaffron else p.ultramarine,
                    style = MobileTypo.display(13, FontWeight.Bold),
                )
            }
        }
    }
}
