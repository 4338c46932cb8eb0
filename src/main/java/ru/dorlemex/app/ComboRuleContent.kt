/*
 * Renders the combo rule at a given index of items as a card padded 16 dp on each side. Its click
 * handler is built from that rule and the selectedCombo state passed in.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ComboRuleContent(
    private val items: List<ComboRuleDto>,
    private val selectedCombo: MutableState<ComboRuleDto?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rule = items[index]

        // The handler is keyed on rule, so it survives recomposition. It is rebuilt only when a
        // different rule sits at this index.
        val handleClick = remember(rule) { ComboRuleSelectAction(rule, selectedCombo) }

        ComboBannerCard(
            rule = rule,
            onClick = handleClick,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
