package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Быстрое добавление в корзину: передаёт блюдо и сохранённый центр кнопки. */
internal class RecentOrdersStripQuickAdd(
    private val onQuickAdd: (MenuItemDto, Offset) -> Unit,
    private val item: MenuItemDto,
    private val btnCenter: MutableState<Offset>,
) : () -> Unit {
    /**
     * btnCenter is read at tap time, so the most recently stored centre is passed, not the one at
     * construction.
     */
    override fun invoke() {
        onQuickAdd(item, btnCenter.value)
    }
}
