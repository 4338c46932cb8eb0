/*
 * Notifies the server of logout for this device, then clears local API and profile state.
 */
package ru.dorlemex.app

suspend fun accountProfileLogout(client: Client) {
    val api = client.api
    // runCatching discards any failure of the logout request, so local state is still cleared.
    runCatching {
        api.call(
            path = "client/auth/logout",
            method = "POST",
            body = fields("deviceId" to api.deviceId, "forgetDevice" to false),
            auth = true,
        )
    }
    client.api.clear(false)
    client.clearProfile(false)
}
