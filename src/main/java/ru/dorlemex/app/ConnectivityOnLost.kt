package ru.dorlemex.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal fun onLost(client: Client, manager: ConnectivityManager) {
    // Online only while the active network has internet; exceptions mean offline.
    client.isOnline =
        runCatching {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }.getOrDefault(false)
    // The catalog on screen is now the cached one; onAvailable reloads it on return.
    if (!client.isOnline && client.menu.isNotEmpty()) client.offlineMenu = true
}
