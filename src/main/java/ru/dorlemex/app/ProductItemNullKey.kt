/*
 * Ignores its argument and always returns null, whatever the item is.
 */
package ru.dorlemex.app

internal object ProductItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
