/*
 * Returns null for every item it is given, whatever its value.
 */
package ru.dorlemex.app

internal object ItemsBlockNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
