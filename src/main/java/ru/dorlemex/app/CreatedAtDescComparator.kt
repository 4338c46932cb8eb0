/*
 * Orders client orders by their createdAt text, in descending order.
 */
package ru.dorlemex.app

/** Сортировка: новые сверху. */
internal class CreatedAtDescComparator : Comparator<ClientOrderDto> {
    /**
     * A null createdAt becomes empty text, which sorts below any non-empty value and so lands
     * last.
     */
    override fun compare(a: ClientOrderDto, b: ClientOrderDto): Int =
        compareValues(b.createdAt ?: "", a.createdAt ?: "")
}
