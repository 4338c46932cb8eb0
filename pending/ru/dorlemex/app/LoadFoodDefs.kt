package ru.dorlemex.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/** Блюда точки [id]; нечитаемые элементы пропускаются, ответ не-массив даёт пустой список. */
internal suspend fun Client.loadFoodDefs(id: String): List<MenuItemDto> =
    api.call("client/menu/items?posId=$id", auth = false)
        .takeIf { it !is JsonNull }?.let { json ->
            (json as? JsonArray)?.mapNotNull {
                // A malformed item is dropped on its own instead of failing the whole menu for
                // this point.
                runCatching { codec.decodeFromJsonElement<MenuItemDto>(it) }.getOrNull()
            }
        } ?: emptyList()
