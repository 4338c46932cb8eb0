/*
 * Key function that returns null for any list item, whatever its value.
 */
package ru.dorlemex.app

internal object CheckoutListKeyDefault : (Any?) -> Any? {
  override fun invoke(item: Any?) = null
}
