/*
 * Adapts a per-item content-type function into a per-index one by looking up the item at that
 * index.
 */
package ru.dorlemex.app

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
