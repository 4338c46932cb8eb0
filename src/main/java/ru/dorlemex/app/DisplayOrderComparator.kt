/*
 * Orders menu tags by ascending displayOrder, so the lowest value comes first.
 */
package ru.dorlemex.app

private class DisplayOrderComparator : Comparator<MenuTagDto> {
    override fun compare(a: MenuTagDto, b: MenuTagDto): Int = compareValues(a.displayOrder, b.displayOrder)
}
