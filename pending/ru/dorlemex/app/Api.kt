package ru.dorlemex.app

import android.net.Uri
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Unknown response keys are ignored, and nulls are not written when encoding.
 */
val codec = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    encodeDefaults = true
}

/** JsonObject из пар ключ-значение; null-значения отбрасываются. */
fun fields(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    pairs.forEach { (key, value) ->
        if (value != null) {
            // Values other than Boolean and Number are sent as their toString text.
            when (value) {
                is Boolean -> put(key, value)
                is Number -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }
}

/** Кодирует значение в сегмент пути. */
fun segment(value: String): String = Uri.encode(value)
