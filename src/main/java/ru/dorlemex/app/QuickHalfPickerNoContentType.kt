package ru.dorlemex.app

// Default content type: every item has none.
object QuickHalfPickerNoContentType : Function1<MenuItemDto, Nothing?> {
  /**
   * Every item gets the same value, so none differs by type.
   */
  override fun invoke(item: MenuItemDto) = null
}
