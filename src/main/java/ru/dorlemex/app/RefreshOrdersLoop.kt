/*
 * Refreshes orders once using the sign-in flag, then every ten seconds while active orders exist,
 * ignoring ordinary failures.
 */
package ru.dorlemex.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun refreshOrdersLoop(client: Client) {
    try {
        client.refreshOrders(client.api.signedIn)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine ends the loop instead of being swallowed.
        throw e
    } catch (_: Exception) {
    }
    while (true) {
        delay(10_000)
        if (client.activeOrders.isEmpty()) continue
        try {
            client.refreshOrders(false)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
}
