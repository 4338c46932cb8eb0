/*
 * Sorts section items so that the highest priority appears first.
 */
package ru.dorlemex.app

/** Приоритет блюд по убыванию. */
internal object SectionItemPriorityDescending : Comparator<MenuItemDto> {
    override fun compare(a: MenuItemDto, b: MenuItemDto) =
        compareValues(b.priority, a.priority)
}
