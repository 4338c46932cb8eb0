/*
 * Loads the first page of loyalty history, up to 30 entries, into Compose state and always resets
 * the loading flag, even when the request throws.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun accountProfileHistoryLoad(
    client: Client,
    history: MutableState<List<LoyaltyTransactionDto>>,
    historyLoading: MutableState<Boolean>,
) {
    try {
        val payload = client.api.call(
            path = "client/loyalty/history?limit=30&offset=0",
            auth = true,
        )
        history.value = if (payload is JsonArray) {
            // Entries that fail to decode are dropped rather than failing the whole list, and a
            // non-array payload yields an empty list.
            payload
                .mapNotNull { runCatching { codec.decodeFromJsonElement<LoyaltyTransactionDto>(it) }.getOrNull() }
        } else {
            emptyList()
        }
    } finally {
        // If the request throws, history keeps its old value and the exception propagates after
        // this reset.
        historyLoading.value = false
    }
}
