/*
 * Draws one pill-shaped tag chip in a lazy list by index. The chip is filled with the tag's accent
 * colour when its id is in selectedTagIds and with palette.card otherwise, and it keeps an accent
 * border in both cases. It shows an optional icon and the tag name, both white on the filled
 * background and in the accent colour otherwise.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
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

/**
 * Item content for one tag chip; a tap adds the tag to selectedTagIds or takes it out.
 */
internal class TagItemContent(
    private val items: List<MenuTagDto>,
    private val palette: PapaPizzaColors,
    private val selectedTagIds: MutableState<Set<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val tag = items[index]
        // Reading selectedTagIds.value during composition makes the chip recompose whenever the
        // set changes, which recomputes selected.
        val selected = selectedTagIds.value.contains(tag.id)
        val accent = tag.displayColor(palette.tomato)
        // selected is a key, so a new action holding the fresh flag is built after each toggle.
        // Without it, the handler would keep the flag from the first composition.
        val toggle = remember(selectedTagIds, selected, tag) {
            TagToggleAction(selected, tag, selectedTagIds)
        }
        Row(
            Modifier
                .height(34.dp)
                .clip(CircleShape)
                .background(if (selected) accent else palette.card)
                .border(1.5.dp, accent, CircleShape)
                .clickable(onClick = toggle)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When appSymbol returns null, no icon is drawn and the label stands alone.
            tag.appSymbol()?.let {
                AppIcon(it, if (selected) Color.White else accent, 13.dp)
            }
            Text(
                tag.name,
                color = if (selected) Color.White else accent,
                style = MobileTypo.display(13, FontWeight.SemiBold)
            )
        }
    }
}
