/*
 * Finds an index's key by applying key to the item at that index.
 */
package ru.dorlemex.app

private class RecentItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
