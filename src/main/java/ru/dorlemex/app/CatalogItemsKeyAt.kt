package ru.dorlemex.app

class CatalogItemsKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must be a valid index into items, or this throws.
        return key(items[index])
    }
}
