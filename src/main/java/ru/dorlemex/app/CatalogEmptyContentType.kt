/*
 * Returns null as the content type for every item, whatever is passed.
 */
package ru.dorlemex.app

object CatalogEmptyContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
