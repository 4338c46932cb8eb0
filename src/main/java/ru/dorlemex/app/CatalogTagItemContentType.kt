/*
 * Maps a list index to the content type of the tag at that index.
 */
package ru.dorlemex.app

class CatalogTagItemContentType(
    private val contentType: (MenuTagDto) -> Any?,
    private val items: List<MenuTagDto>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
