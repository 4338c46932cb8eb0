/*
 * Sends the current and new PIN as a PUT to client/profile, stores the decoded reply as
 * client.profile and dismisses; failures become errorText, and isBusy is cleared either way.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun changePinSubmit(
    client: Client,
    onDismiss: () -> Unit,
    currentPin: MutableState<String>,
    newPin: MutableState<String>,
    errorText: MutableState<String?>,
    isBusy: MutableState<Boolean>
) {
    try {
        client.profile = codec.decodeFromJsonElement<CustomerProfileDto?>(
            client.api.call(
                "client/profile",
                "PUT",
                fields(
                    "currentPin" to currentPin.value,
                    "newPin" to newPin.value
                ),
                true
            )
        )
        onDismiss()
    } catch (ex: Exception) {
        // Falls back to the raw exception message, then to fixed text, so errorText is never left
        // null after a failure.
        errorText.value = OrderFailure.readableReason(ex.localizedMessage)
                ?: ex.localizedMessage
                ?: "Не удалось изменить PIN"
    } finally {
        isBusy.value = false
    }
}
