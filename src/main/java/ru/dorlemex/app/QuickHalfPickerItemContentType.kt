/*
 * Turns a list index into that item's content type with the given function.
 */
package ru.dorlemex.app

class QuickHalfPickerItemContentType(
  private val contentType: (MenuItemDto) -> Any?,
  private val items: List<MenuItemDto>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType(items[index])
}
