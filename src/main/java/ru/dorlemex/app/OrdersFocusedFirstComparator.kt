package ru.dorlemex.app

import kotlin.comparisons.compareValues

// Puts the currently focused order first.
internal class OrdersFocusedFirstComparator<T>(private val client: Client) : Comparator<T> {
    /**
     * The arguments are swapped so the focused order sorts first. If only a is focused,
     * compareValues(false, true) returns -1. Two unfocused orders compare equal, so a stable sort
     * keeps their relative order. Any element that is not a ClientOrderDto throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as ClientOrderDto).id == client.focusedOrderId, (a as ClientOrderDto).id == client.focusedOrderId)
}
