package ru.dorlemex.app

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

suspend fun Client.loadMenuCollections(loadedCollections: Ref.ObjectRef<List<MenuCollectionDto>>) {
    val raw = api.call("menu/collections", auth = false)
    // A non-array reply gives an empty list, and a collection that fails to decode is skipped
    // without affecting the rest.
    loadedCollections.element = when (raw) {
        is JsonArray ->
            raw.mapNotNull { el ->
                runCatching { codec.decodeFromJsonElement(MenuCollectionDto.serializer(), el) }.getOrNull()
            }
        is JsonNull -> emptyList()
        else -> emptyList()
    }
}
