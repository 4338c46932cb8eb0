/*
 * Click handler that passes the bound menu item's id to onSelect.
 */
package ru.dorlemex.app

internal class QuickHalfPickItemClick(
  private val onSelect: (String) -> Unit,
  private val item: MenuItemDto,
) : Function0<Unit> {
  override fun invoke() {
    onSelect(item.id)
  }
}
