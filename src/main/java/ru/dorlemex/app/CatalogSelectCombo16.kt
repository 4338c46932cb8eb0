/*
 * A zero-argument callback that makes the captured rule the selected combo when invoked.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

private class CatalogSelectCombo16(
    private val rule: ComboRuleDto,
    private val selectedCombo: MutableState<ComboRuleDto?>
) : Function0<Unit> {
    override fun invoke() {
        selectedCombo.value = rule
    }
}
