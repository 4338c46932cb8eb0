/*
 * Wraps another item comparator and falls back to ascending name order only when it returns zero.
 */
package ru.dorlemex.app

internal class CandidatePriorityThenName(private val previous: Comparator<MenuItemDto>) : Comparator<MenuItemDto> {
    override fun compare(a: MenuItemDto, b: MenuItemDto) =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}
