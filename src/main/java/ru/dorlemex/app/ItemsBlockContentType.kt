/*
 * Gives a list index the content type computed from the item there.
 */
package ru.dorlemex.app

internal class ItemsBlockContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
