/*
 * Maps a list index to the content type of the item there.
 */
package ru.dorlemex.app

class CatalogItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
