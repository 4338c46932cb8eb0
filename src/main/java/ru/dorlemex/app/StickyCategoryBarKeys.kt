/*
 * Maps a list index to the key of the item at that index.
 */
package ru.dorlemex.app

class StickyCategoryBarKeys<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
