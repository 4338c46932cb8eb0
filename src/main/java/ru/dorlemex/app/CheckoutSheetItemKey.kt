package ru.dorlemex.app

/**
 * Maps a list index to its item's key; the index must be within items.
 */
class CheckoutSheetItemKey(private val key: Function1<Any, Any>, private val items: kotlin.collections.List<Any>) :
  Function1<Int, Any> {
  override fun invoke(p1: Int): Any = key.invoke(items.get(p1))
}
