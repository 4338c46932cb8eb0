/*
 * Draws one card of the promotions strip for the promotion at a given index, using the dish found
 * in itemsById. No card is drawn when the dish is missing or the promotion has neither a discount
 * code nor a gift flag. A tap calls onTap with the promotion and the dish, but only while
 * promo.covers() holds. The photo and the title fall back from the promotion's own fields to the
 * dish's.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PromotionsStripItemContent(
    private val items: List<MenuPromotionDto>,
    private val palette: PapaPizzaColors,
    private val onTap: (MenuPromotionDto, MenuItemDto) -> Unit,
    private val itemsById: Map<String, MenuItemDto>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads items directly, so index must lie within items, and an index outside that range
        // throws.
        val promo = items[index]
        // Без блюда в каталоге или без кода/подарка карточку не рисуем; нажатие срабатывает,
        // только если promo.covers().
        val item = promo.menuItemId?.let { itemsById[it] } ?: return
        if (promo.discountCode == null && !promo.isGift) return
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(palette.card)
                .clickable { if (promo.covers()) onTap(promo, item) }
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Prefers the promotion's square image URL; when it is null, the dish image is shown
            // instead.
            FoodPhoto(
                url = promo.secureSquareUrl ?: item.secureImageUrl,
                contentDescription = item.name,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // When nilIfBlank yields null, the dish name is shown instead, cut to one line
                // with an ellipsis.
                Text(
                    promo.title.nilIfBlank() ?: item.name,
                    color = palette.ink,
                    style = MobileTypo.display(14, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The code line appears only for promotions that carry a code, so gift-only cards
                // show none.
                promo.discountCode?.let {
                    Text(
                        "Код $it",
                        color = palette.basil,
                        style = MobileTypo.number(12, FontWeight.Bold),
                    )
                }
                // The countdown appears only when showCountdown is set, and it is bounded by the
                // promotion's start and end times.
                if (promo.showCountdown) {
                    PromoEndClock(
                        startsAtEpochMillis = promo.startsAtEpochMillis,
                        endsAtEpochMillis = promo.endsAtEpochMillis,
                        enabled = true,
                    )
                }
            }
        }
    }
}
