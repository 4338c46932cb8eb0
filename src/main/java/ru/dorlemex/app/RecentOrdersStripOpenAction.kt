package ru.dorlemex.app

/** Открывает блюдо [item] через [onOpen]. */
internal class RecentOrdersStripOpenAction(
    private val onOpen: (MenuItemDto) -> Unit,
    private val item: MenuItemDto,
) : () -> Unit {
    /**
     * This always opens the dish given at construction, whatever the list holds later.
     */
    override fun invoke() {
        onOpen(item)
    }
}
