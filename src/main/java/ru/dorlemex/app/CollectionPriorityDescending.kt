/*
 * Sorts menu collections with the largest priority first; equal priorities compare as zero.
 */
package ru.dorlemex.app

/** Приоритет коллекций по убыванию. */
internal object CollectionPriorityDescending : Comparator<MenuCollectionDto> {
    override fun compare(a: MenuCollectionDto, b: MenuCollectionDto) =
        compareValues(b.priority, a.priority)
}
