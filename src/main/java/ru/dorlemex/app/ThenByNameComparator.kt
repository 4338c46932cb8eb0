package ru.dorlemex.app

/** Сортировка по базовому сравнению, при равенстве — по имени. */
private class ThenByNameComparator(private val base: Comparator<MenuTagDto>) : Comparator<MenuTagDto> {
    override fun compare(a: MenuTagDto, b: MenuTagDto): Int {
        val byBase = base.compare(a, b)
        // Name is used only on a tie, such as two tags with equal displayOrder.
        if (byBase != 0) return byBase
        return compareValues(a.name, b.name)
    }
}
