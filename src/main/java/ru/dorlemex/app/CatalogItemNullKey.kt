/*
 * A key function that returns null for any item it is given.
 */
package ru.dorlemex.app

object CatalogItemNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
