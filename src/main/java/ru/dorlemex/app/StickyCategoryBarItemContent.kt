/*
 * Draws one pill-shaped chip of a sticky category bar for a lazy list row: it finds the section by
 * index in items and highlights it when it matches the active id. A tap only passes the section to
 * onSelect, because activeSectionId is fixed per instance and the highlight moves only when the
 * caller supplies a new one.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * items gives the chips by index, while sections only gives the fallback active id, so the two
 * lists may differ.
 */
internal class StickyCategoryBarItemContent(
    private val items: List<MenuSectionUi>,
    private val activeSectionId: String?,
    private val sections: List<MenuSectionUi>,
    private val palette: PapaPizzaColors,
    private val onSelect: (MenuSectionUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, or the lookup throws IndexOutOfBoundsException.
        val section = items[index]
        // Without an explicit selection the first section counts as active.
        val active = section.id == (activeSectionId ?: sections.firstOrNull()?.id)
        // clip comes before background so the fill takes the circle shape, and padding comes after
        // clickable so the whole 38dp pill takes taps.
        Box(
            Modifier
                .height(38.dp)
                .clip(CircleShape)
                .background(if (active) palette.deepInk else palette.card)
                .clickable { onSelect(section) }
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = section.title,
                color = if (active) Color.White else palette.ink,
                style = MobileTypo.display(15, FontWeight.SemiBold),
            )
        }
    }
}
