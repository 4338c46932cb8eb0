package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ComboSelectAction(
    hit: MenuSearchTarget,
    selectedCombo: MutableState<ComboRuleDto?>,
) : () -> Unit {
private val hit = hit
            private val selectedCombo = selectedCombo

            override fun invoke() {
                // Throws ClassCastException unless hit is MenuSearchTarget.Combo, so build this
                // only for combo hits.
                selectedCombo.value = (hit as MenuSearchTarget.Combo).rule
            }
}
