/*
 * A key function that returns null for every item it is passed.
 */
package ru.dorlemex.app

private object NestedNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
