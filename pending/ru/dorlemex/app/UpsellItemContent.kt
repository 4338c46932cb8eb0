/*
 * Draws one card for a suggested menu item. It reads the list entry at an index as a suggestion,
 * then finds its menu item and default size through the client, and shows a photo, an add button,
 * the name and the price. Tapping add first emits a sparkle at the button's tracked center, then
 * adds a line for the default size to the client. If the item or its default size is missing,
 * nothing is drawn.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Content of one upsell suggestion card in the cart sheet's lazy list. */
class UpsellItemContent(
    private val items: List<Any?>,
    private val client: Client,
    private val palette: PapaPizzaColors,
    private val context: Context,
    private val reduceMotion: Boolean,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless the entry at this index is an UpsellSuggestionDto, so only
        // suggestion entries may be routed here.
        val upsell = items[index] as UpsellSuggestionDto
        // An early return emits no UI, so a suggestion whose menu item is absent leaves an empty
        // slot instead of failing.
        val item = client.itemsById[upsell.menuItemId] ?: return
        // Items with no default size are skipped too, because both the price text and the added
        // line need a size.
        val size = item.defaultSize ?: return
        // The padding is applied after clip and background, so the 12dp inset falls inside the
        // rounded card.
        Column(
            modifier = Modifier
                .width(148.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(palette.card)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                FoodPhoto(
                    url = item.secureImageUrl,
                    name = item.name,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                )
                // This state is remembered so the stored center survives recomposition. It stays
                // at Offset.Zero until the modifier first reports a value.
                val upsellCenter = remember { mutableStateOf(Offset.Zero) }
                // The modifier callback writes each reported position into upsellCenter, and the
                // click handler reads it as the sparkle origin.
                AddButton(
                    size = 34.dp,
                    modifier = Modifier.trackCenterInRoot { upsellCenter.value = it },
                ) {
                    // The sparkle is emitted before the add call, only on the sheet layer, with
                    // reduceMotion passed through.
                    GoldenSparkleCenter.emit(
                        center = upsellCenter.value,
                        context = context,
                        intensity = SparkleIntensity.SUBTLE,
                        layers = setOf(SparkleLayer.SHEET),
                        reduceMotion = reduceMotion,
                    )
                    // Each tap builds and adds a new line from the item, its default size, an
                    // empty list and 1.
                    client.add(cartLineFrom(item, size, emptyList(), 1))
                }
            }
            // Setting minLines and maxLines to 2 gives every name the same height, so prices line
            // up across cards. Longer names end in an ellipsis.
            Text(
                text = item.name,
                color = palette.ink,
                style = MobileTypo.text(13, FontWeight.SemiBold),
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = size.price.rub,
                color = palette.muted,
                style = MobileTypo.number(14, FontWeight.Bold),
            )
        }
    }
}
