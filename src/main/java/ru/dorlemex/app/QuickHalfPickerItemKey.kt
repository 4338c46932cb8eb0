/*
 * Turns a list index into that item's key with the given function.
 */
package ru.dorlemex.app

class QuickHalfPickerItemKey(
  private val key: (MenuItemDto) -> Any,
  private val items: List<MenuItemDto>,
) : Function1<Int, Any> {
  override fun invoke(index: Int) = key.invoke(items[index])
}
