/*
 * Writes each received Offset into btnCenter, the shared state that RecentOrdersStripQuickAdd
 * reads when adding a dish.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class RecentOrdersStripBtnCenterSetter(private val btnCenter: MutableState<Offset>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        btnCenter.value = offset
    }
}
