/*
 * A key function that ignores its item and always returns null.
 */
package ru.dorlemex.app

object CatalogComboNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
