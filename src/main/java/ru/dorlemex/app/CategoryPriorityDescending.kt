/*
 * Sorts menu categories so higher priority comes first, by comparing b's priority against a's.
 */
package ru.dorlemex.app

/** Приоритет категорий по убыванию. */
internal object CategoryPriorityDescending : Comparator<MenuCategoryDto> {
    override fun compare(a: MenuCategoryDto, b: MenuCategoryDto) =
        compareValues(b.priority, a.priority)
}
