/*
 * Wraps the token under "trackingToken" in a device payload from the client's API and passes it to
 * client.login with the "claim-order" key.
 */
package ru.dorlemex.app

suspend fun accountOrdersClaim(client: Client, token: String) {
    val body = client.api.device("trackingToken" to token)
    client.login("claim-order", body)
}
