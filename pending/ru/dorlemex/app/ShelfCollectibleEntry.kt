package ru.dorlemex.app

private data class ShelfCollectibleEntry(
    val id: Int,
    val title: String,
    val rarity: Int,
)
