/*
 * Posts a new address from trimmed form fields, reloads the profile and clears only the street;
 * the saving flag is reset even when the call fails.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal suspend fun saveNewAddress(
    client: Client,
    newStreet: MutableState<String>,
    newCity: MutableState<String>,
    isSaving: MutableState<Boolean>,
) {
    try {
        client.api.call(
            "client/addresses",
            method = "POST",
            body = fields(
                "address" to newStreet.value.trim(),
                "city" to newCity.value.trim(),
                "hasHomePhone" to false,
                "isDefault" to client.addresses.isEmpty(),
            ),
            auth = true,
        )
        client.loadProfile()
        newStreet.value = ""
    } finally {
        isSaving.value = false
    }
}
