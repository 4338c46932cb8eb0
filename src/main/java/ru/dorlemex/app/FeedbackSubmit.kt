/*
 * Posts a rating for one order: the stars, chosen aspects and trimmed comment are encoded, merged
 * with the token and sent, and the server's reply is attached to the matching cached order before
 * dismissing. Failures set a fixed errorText, and isSaving is cleared either way.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

internal suspend fun feedbackSubmit(
    token: String,
    client: Client,
    order: ClientOrderDto,
    onDismiss: () -> Unit,
    stars: MutableIntState,
    selectedAspects: MutableState<Set<String>>,
    comment: MutableState<String>,
    errorText: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    try {
        val feedback = GuestFeedbackDto(
            stars = stars.intValue,
            aspects = selectedAspects.value.toList(),
            comment = comment.value.trim()
        )
        // The feedback fields are sent together with the order token in one object
        val body = JsonObject(codec.encodeToJsonElement(feedback).jsonObject + fields("token" to token))
        val saved = codec.decodeFromJsonElement<GuestFeedbackDto>(
            client.api.call("client/orders/feedback/${order.id.segment()}", "POST", body)
        )
        // Swaps in the saved feedback only for the order with the same id, keeps every other entry
        // as it is, and reassigns the whole list.
        client.orders = client.orders.map { item ->
            if (item.id == order.id) item.copy(feedback = saved) else item
        }
        onDismiss()
    } catch (ex: Exception) {
        // The exception detail is dropped here.
        errorText.value = "Не удалось сохранить отзыв. Попробуйте ещё раз."
    } finally {
        isSaving.value = false
    }
}
