/*
 * Selects a search hit's combo rule; the cast throws unless hit is MenuSearchTarget.Combo.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

private class CatalogSelectCombo12(
    private val hit: MenuSearchTarget,
    private val selectedCombo: MutableState<ComboRuleDto?>
) : Function0<Unit> {
    override fun invoke() {
        selectedCombo.value = (hit as MenuSearchTarget.Combo).rule
    }
}
