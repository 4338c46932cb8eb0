/*
 * A key function that returns null for every item, whatever its value.
 */
package ru.dorlemex.app

object CatalogItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
