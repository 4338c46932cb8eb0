/*
 * Maps a list index to the key of the tag at that index.
 */
package ru.dorlemex.app

class CatalogTagItemKey(
    private val key: (MenuTagDto) -> Any,
    private val items: List<MenuTagDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
