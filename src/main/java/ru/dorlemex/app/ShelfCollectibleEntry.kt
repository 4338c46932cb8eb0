/*
 * Immutable record of an id, title and integer rarity, compared by value.
 */
package ru.dorlemex.app

internal data class ShelfCollectibleEntry(
    val id: Int,
    val title: String,
    val rarity: Int,
)
