/*
 * Binds item to onQuickAdd as a no-argument callback; btnCenter is read at each call, so the
 * latest offset is passed.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class QuickAddRecent(
    private val onQuickAdd: (MenuItemDto, Offset) -> Unit,
    private val item: MenuItemDto,
    private val btnCenter: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        onQuickAdd(item, btnCenter.value)
    }
}
