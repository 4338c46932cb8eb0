package ru.dorlemex.app

import androidx.compose.runtime.MutableState

/**
 * Selects a fixed rule, with no type cast, unlike ComboSelectAction.
 */
internal class ComboRuleSelectAction(
    rule: ComboRuleDto,
    selectedCombo: MutableState<ComboRuleDto?>,
) : () -> Unit {
private val rule = rule
        private val selectedCombo = selectedCombo

        override fun invoke() {
            selectedCombo.value = rule
        }
}
