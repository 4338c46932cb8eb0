/*
 * Maps every item, including null, to a null key.
 */
package ru.dorlemex.app

private object NullRecentItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
