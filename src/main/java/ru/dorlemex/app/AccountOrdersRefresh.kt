/*
 * Triggers an order refresh on the client with the flag set to true.
 */
package ru.dorlemex.app

suspend fun accountOrdersRefresh(client: Client) {
    client.refreshOrders(true)
}
