package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * A named collection of menu items.
 *
 * The items may arrive inline as `menuItems: [{ id: … }]` or as explicit
 * `menuItemIds`; [resolvedItemIds] reconciles both.
 */
@Serializable
data class MenuCollectionDto(
    val id: String,
    val name: String,
    val slug: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val priority: Int = 0,
    val menuItems: List<ItemRef> = emptyList(),
    val menuItemIds: List<String> = emptyList(),
) {
    /**
     * Only the id of each inline menu item is kept. When menuItems is non-empty, resolvedItemIds
     * ignores menuItemIds entirely rather than merging both lists.
     */
    @Serializable
    data class ItemRef(val id: String)

    /** Ids of the inline [menuItems] if any were sent, otherwise [menuItemIds]. */
    val resolvedItemIds: List<String>
        get() = if (menuItems.isNotEmpty()) menuItems.map { it.id } else menuItemIds
}
