/*
 * Orders menu categories by descending priority: swapped arguments put higher values first.
 */
package ru.dorlemex.app

private class MenuCategoryPriorityDescComparator : Comparator<MenuCategoryDto> {
    override fun compare(a: MenuCategoryDto, b: MenuCategoryDto): Int = compareValues(b.priority, a.priority)
}
