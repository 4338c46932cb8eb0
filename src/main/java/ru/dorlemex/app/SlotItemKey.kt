/*
 * Turns a per-item key function into a lookup by index over items.
 */
package ru.dorlemex.app

internal class SlotItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
