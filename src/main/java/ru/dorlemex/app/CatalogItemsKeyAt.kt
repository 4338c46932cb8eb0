package ru.dorlemex.app

class CatalogItemsKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // p1 must be a valid index into items, or this throws.
        return key(items[p1])
    }
}
