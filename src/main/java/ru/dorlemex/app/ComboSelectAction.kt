/*
 * Puts a search hit's combo rule into selectedCombo. The hit must be MenuSearchTarget.Combo, or
 * the cast throws ClassCastException.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ComboSelectAction(
    private val hit: MenuSearchTarget,
    private val selectedCombo: MutableState<ComboRuleDto?>,
) : () -> Unit {
    override fun invoke() {
        selectedCombo.value = (hit as MenuSearchTarget.Combo).rule
    }
}
