package ru.dorlemex.app

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

suspend fun Client.loadMenuCombos(loadedCombos: Ref.ObjectRef<List<ComboRuleDto>>) {
    val raw = api.call("menu/combo-rules", auth = false)
    // JSON null and any other non-array reply both give an empty list; each undecodable rule is
    // dropped on its own.
    loadedCombos.element = when (raw) {
        is JsonArray ->
            raw.mapNotNull { el ->
                runCatching { codec.decodeFromJsonElement(ComboRuleDto.serializer(), el) }.getOrNull()
            }
        is JsonNull -> emptyList()
        else -> emptyList()
    }
}
