package ru.dorlemex.app

// Called when the network comes back: reloads the menu if needed and refreshes active orders.
internal fun onAvailable(client: Client) {
    // Captured before setting isOnline, so reloads run only on an offline-to-online transition.
    val restored = !client.isOnline
    client.isOnline = true
    if (restored) {
        if (client.offlineMenu || client.menu.isEmpty()) {
            client.start(true)
        }
        if (client.activeOrders.isNotEmpty()) {
            client.silent { client.refreshOrders(client.api.signedIn) }
        }
    }
}
