/*
 * Maps a lazy-list index to the key that the key function returns for that item.
 */
package ru.dorlemex.app

internal class CheckoutListKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int) =
        key(items[index])
}
