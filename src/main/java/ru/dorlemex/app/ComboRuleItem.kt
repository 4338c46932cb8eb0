/*
 * Renders the combo rule at an index of items as a padded banner card; tapping it stores that rule
 * in selectedCombo.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ComboRuleItem(
    private val items: List<ComboRuleDto>,
    private val selectedCombo: MutableState<ComboRuleDto?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val item = items[index]
        ComboBannerCard(item, { selectedCombo.value = item }, Modifier.padding(horizontal = 16.dp))
    }
}
