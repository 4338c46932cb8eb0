/*
 * Returns the content type for a list index by applying contentType to that item.
 */
package ru.dorlemex.app

private class LazyItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
