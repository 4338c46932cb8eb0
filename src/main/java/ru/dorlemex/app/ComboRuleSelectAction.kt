/*
 * A no-argument callback that, when invoked, writes its bound combo rule into the shared
 * selectedCombo state.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ComboRuleSelectAction(
    private val rule: ComboRuleDto,
    private val selectedCombo: MutableState<ComboRuleDto?>,
) : () -> Unit {
    override fun invoke() {
        selectedCombo.value = rule
    }
}
