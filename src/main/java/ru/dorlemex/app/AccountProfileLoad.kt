/*
 * Delegates profile loading to the client's loadProfile.
 */
package ru.dorlemex.app

suspend fun accountProfileLoad(client: Client) {
    client.loadProfile()
}
