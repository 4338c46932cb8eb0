package ru.dorlemex.app


// Puts the currently focused order first.
internal class OrdersFocusedFirstComparator(private val client: Client) : Comparator<ClientOrderDto> {
    /**
     * The arguments are swapped so the focused order sorts first. If only a is focused,
     * compareValues(false, true) returns -1. Two unfocused orders compare equal, so a stable sort
     * keeps their relative order.
     */
    override fun compare(a: ClientOrderDto, b: ClientOrderDto): Int = compareValues(b.id == client.focusedOrderId, a.id == client.focusedOrderId)
}
