/*
 * Binds item to onOpen as a no-argument callback.
 */
package ru.dorlemex.app

private class OpenRecentItem(
    private val onOpen: (MenuItemDto) -> Unit,
    private val item: MenuItemDto,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
