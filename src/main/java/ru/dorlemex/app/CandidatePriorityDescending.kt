/*
 * Sorts menu items highest priority first; b is compared before a to reverse the order.
 */
package ru.dorlemex.app

internal object CandidatePriorityDescending : Comparator<MenuItemDto> {
    override fun compare(a: MenuItemDto, b: MenuItemDto) =
        compareValues(b.priority, a.priority)
}
