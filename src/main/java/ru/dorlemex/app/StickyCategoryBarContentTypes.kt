/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.dorlemex.app

class StickyCategoryBarContentTypes<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
