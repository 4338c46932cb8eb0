package ru.dorlemex.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

/** Загружает активные категории меню; элементы, которые не удалось разобрать, пропускаются. */
suspend fun Client.loadMenuGroups(): List<MenuCategoryDto> {
    val raw = api.call("menu/active-categories", auth = false)
    // Any reply that is not an array, JSON null included, gives an empty list instead of an error.
    if (raw == JsonNull || raw !is JsonArray) return emptyList()
    return raw.mapNotNull { el ->
        runCatching { codec.decodeFromJsonElement(MenuCategoryDto.serializer(), el) }.getOrNull()
    }
}
