/*
 * Maps an index to the key of items[i]. An index out of range throws.
 */
package ru.dorlemex.app

class CatalogItemKey(
    private val key: (MenuItemDto) -> Any,
    private val items: List<MenuItemDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
