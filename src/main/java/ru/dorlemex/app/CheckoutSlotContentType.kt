/*
 * Gives a lazy-list index the content type of the item at that index.
 */
package ru.dorlemex.app

internal class CheckoutSlotContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
