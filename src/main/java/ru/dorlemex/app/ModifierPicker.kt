/*
 * Lists a dish's modifiers by group. Each group is headed by its name plus a count of picked
 * entries. Each modifier is a tappable row with its name, its surcharge and a check when picked.
 * Selection lives with the caller in selected, keyed by modifier id. A tap only reports the wanted
 * quantity through onSelect, and the row changes once the caller passes the new map back.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

/**
 * A dish's modifiers in their groups ([ModifierGroupUi], by groupOrder); tapping one picks it
 * (quantity 1) or drops it (0) through [onSelect].
 */
@Composable
fun ModifierPicker(
    modifiers: List<MenuModifierDto>,
    selected: Map<String, Int>,
    onSelect: (MenuModifierDto, Int) -> Unit,
) {
    val palette = MobilePalette.current
    // Modifiers with no groupId share the empty-string key and so form one group. A group takes
    // its name and order from its first member, falling back to "Добавки" and to the end. Example:
    // groups whose first members have groupOrder 2, null and 1 show as 1, then 2, then the null
    // one.
    val groups = modifiers.groupBy { it.groupId ?: "" }.map { (id, mods) ->
        ModifierGroupUi(id, mods.first().groupName ?: "Добавки", mods)
    }.sortedBy { group -> group.modifiers.first().groupOrder ?: Int.MAX_VALUE }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        groups.forEach { group ->
            val picked = group.pickedCount(selected)
            // A positive count from pickedCount is appended after a middle dot, e.g. "Соусы · 2";
            // at zero only the bare name shows.
            Text(
                if (picked > 0) "${group.name} · $picked" else group.name,
                color = palette.ink,
                style = MobileTypo.display(15, FontWeight.SemiBold),
            )
            group.modifiers.forEach { modifier ->
                val qty = selected[modifier.id] ?: 0
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (qty > 0) palette.saffronSoft else palette.card)
                        .clickable { onSelect(modifier, if (qty > 0) 0 else 1) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(modifier.name, Modifier.weight(1f), color = palette.ink, style = MobileTypo.text(14))
                    Text("+${modifier.price.rub}", color = palette.muted, style = MobileTypo.number(13, FontWeight.SemiBold))
                    if (qty > 0) AppIcon(AppSymbol.CHECK, palette.basil, 16.dp, Modifier.padding(start = 6.dp))
                }
            }
        }
    }
}
