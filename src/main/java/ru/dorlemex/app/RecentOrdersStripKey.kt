/*
 * Turns an index into key of the dish stored at that index.
 */
package ru.dorlemex.app

internal class RecentOrdersStripKey(
    private val key: (Any?) -> Any,
    private val items: List<MenuItemDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
