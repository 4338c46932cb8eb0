package ru.dorlemex.app

import android.net.ConnectivityManager

internal fun onLost(client: Client, manager: ConnectivityManager) {
    // Online only while the active network has internet; exceptions mean offline.
    client.isOnline =
        runCatching {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            capabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }.getOrDefault(false)
}
