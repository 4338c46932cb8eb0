/*
 * Sends an authenticated DELETE for the profile, then clears local API and profile state, which
 * happens only if the DELETE returns without throwing.
 */
package ru.dorlemex.app

suspend fun accountProfileDelete(client: Client) {
    client.api.call(path = "client/profile", method = "DELETE", auth = true)
    client.api.clear(true)
    client.clearProfile(false)
}
