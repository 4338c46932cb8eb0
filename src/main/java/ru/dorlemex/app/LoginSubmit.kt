/*
 * Logs in with the phone digits converted by PhoneFormat.e164 and the PIN, then dismisses; on
 * failure errorText takes OrderFailure.authReason, and isBusy is cleared either way.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal suspend fun loginSubmit(
    client: Client,
    onDismiss: () -> Unit,
    phoneDigits: MutableState<String>,
    pin: MutableState<String>,
    errorText: MutableState<String?>,
    isBusy: MutableState<Boolean>
) {
    try {
        client.login(
            "login",
            client.api.device(
                "phoneNumber" to PhoneFormat.e164(phoneDigits.value),
                "pin" to pin.value
            )
        )
        // Reached only when client.login returns without throwing.
        onDismiss()
    } catch (error: Exception) {
        errorText.value = OrderFailure.authReason(error)
    } finally {
        isBusy.value = false
    }
}
