/*
 * Lays out one menu item's detail as a vertical stack inside the caller's column. The photo is
 * always shown, and every later section appears only when the item's data supplies it.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the combo sheet: the photo, the popular badge and tags, the description,
// the composition and the nutrition block.
@Composable
fun ColumnScope.comboBuilderSheetContent(
    dto: MenuItemDto,
    colors: PapaPizzaColors,
) {
    // Padding and 14dp spacing wrap the sections, and a skipped section emits nothing, so no empty
    // gap is left behind.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        FoodPhoto(
            url = dto.secureImageUrl,
            description = dto.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(20.dp)),
        )

        // The row is built only when there is a badge or at least one tag, so an empty row never
        // takes up a spacing slot.
        if (dto.isPopular || dto.tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (dto.isPopular) {
                    PopularBadge(fontSize = 12)
                }
                TagChips(dto.tags, fontSize = 12)
            }
        }

        // The description is skipped whenever nilIfBlank yields null.
        nilIfBlank(dto.description)?.let { description ->
            Text(description, color = colors.ink, style = MobileTypo.text(15))
        }

        nilIfBlank(dto.composition)?.let { composition ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Состав", color = colors.ink, style = MobileTypo.display(15, FontWeight.Bold))
                Text(composition, color = colors.muted, style = MobileTypo.text(14))
            }
        }

        // The heading and the grid share one flag, so neither ever shows without the other.
        if (dto.hasNutrition) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Пищевая ценность на 100 г",
                    color = colors.ink,
                    style = MobileTypo.display(15, FontWeight.Bold),
                )
                // The grid is given the whole item and the card colour rather than separate
                // values.
                NutritionGrid(dto, colors.card)
            }
        }
    }
}
