/*
 * Orders client order parts by ascending partIndex, so indexes 2, 0, 1 come out as 0, 1, 2.
 */
package ru.dorlemex.app

private class PartIndexComparator : Comparator<ClientOrderPartDto> {
    override fun compare(a: ClientOrderPartDto, b: ClientOrderPartDto): Int =
        compareValues(a.partIndex, b.partIndex)
}
