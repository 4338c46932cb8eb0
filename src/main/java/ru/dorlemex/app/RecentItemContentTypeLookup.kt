/*
 * Finds an index's content type by applying contentType to the item there.
 */
package ru.dorlemex.app

private class RecentItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
