/*
 * Maps a list index to the key of the item at that index.
 */
package ru.dorlemex.app

class CatalogComboKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
