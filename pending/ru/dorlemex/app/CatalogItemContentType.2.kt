package ru.dorlemex.app

class CatalogItemContentType(
    private val contentType: (MenuItemDto) -> Any?,
    private val items: List<MenuItemDto>,
) : (Int) -> Any? {
    /**
     * Content type for the item at index i. The index must be valid for items, and the result may
     * be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
