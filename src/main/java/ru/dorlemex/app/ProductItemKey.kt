/*
 * Passes the item at an index to key and returns the result.
 */
package ru.dorlemex.app

internal class ProductItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
