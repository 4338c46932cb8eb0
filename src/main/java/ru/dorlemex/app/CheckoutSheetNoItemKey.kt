/*
 * Key function that returns null for every item, whatever it is.
 */
package ru.dorlemex.app

object CheckoutSheetNoItemKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
