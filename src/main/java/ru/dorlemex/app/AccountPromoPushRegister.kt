/*
 * Delegates registration to the client's register.
 */
package ru.dorlemex.app

suspend fun accountPromoPushRegister(client: Client) {
    client.register()
}
