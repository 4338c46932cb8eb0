/*
 * Turns an index into contentType of the dish stored at that index.
 */
package ru.dorlemex.app

internal class RecentOrdersStripContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<MenuItemDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
