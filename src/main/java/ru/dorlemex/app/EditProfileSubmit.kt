/*
 * Saves the trimmed name and email via a PUT to client/profile, storing the decoded reply as
 * client.profile before dismissing.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun editProfileSubmit(
    client: Client,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    isBusy: MutableState<Boolean>
) {
    try {
        client.profile = codec.decodeFromJsonElement<CustomerProfileDto?>(
            client.api.call(
                "client/profile",
                "PUT",
                fields(
                    "fullName" to name.value.trim(),
                    "email" to email.value.nilIfBlank()
                ),
                true
            )
        )
        onDismiss()
    } finally {
        // There is no catch, so a failed call or decode propagates to the caller and skips
        // onDismiss, while this reset still runs.
        isBusy.value = false
    }
}
