/*
 * Keeps the wrapped comparator's result when non-zero; on a tie, takeIf yields null and names
 * decide, ascending.
 */
package ru.dorlemex.app

/** Тай-брейк по названию поверх приоритета блюд. */
internal class CatalogItemPriorityThenName(private val previous: Comparator<MenuItemDto>) : Comparator<MenuItemDto> {
    override fun compare(a: MenuItemDto, b: MenuItemDto) =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}
