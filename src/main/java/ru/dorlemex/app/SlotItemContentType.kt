/*
 * Returns the contentType of items[i], so callers can ask by index rather than by item.
 */
package ru.dorlemex.app

internal class SlotItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
