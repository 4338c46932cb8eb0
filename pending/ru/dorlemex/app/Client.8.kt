package ru.dorlemex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

class Client(
    application: Application,
    private val api: Api
) : AndroidViewModel(application) {
    private val app = application

    private var sessionRevision = 0
    private val attemptedClaims = mutableSetOf<String>()

    suspend fun refreshOrders(history: Boolean) {
        refreshingOrders = true
        try {
            val revision = sessionRevision
            val loaded = orders.associateBy { it.id }.toMutableMap()
            val preferredIds = orders.map { it.id }.toSet()
            if (history && api.signedIn) {
                val element = api.call("client/orders/history", refreshSession = true)
                val merged = if (element == JsonNull || element !is JsonArray) emptyList() else element
                    .mapNotNull { runCatching { codec.decodeFromJsonElement<ClientOrderDto>(it) }.getOrNull() }
                merged.forEach { loaded[it.id] = it.copy(trackingToken = it.trackingToken ?: loaded[it.id]?.trackingToken) }
            }
            for (order in loaded.values.filter { it.isActive }) {
                val tracking = order.trackingToken ?: continue
                try {
                    val fresh = codec.decodeFromJsonElement<ClientOrderDto>(api.call("client/orders/status/${tracking.segment()}", refreshSession = false))
                    loaded[order.id] = fresh.copy(trackingToken = fresh.trackingToken ?: tracking)
                } catch (failure: HttpFailure) {
                    // On 401, 404 or 410 the order is dropped; any other failure aborts the
                    // refresh with orders unchanged.
                    if (failure.status in listOf(401, 404, 410)) { OrderNotifications.cancel(app, order.id); loaded.remove(order.id) } else throw failure
                }
            }
            // If sessionRevision changed while the calls were suspended, the results are dropped
            // without touching orders, notifications or storage.
            if (revision != sessionRevision) return
            // Orders that were active before also get a final notification update.
            loaded.values.filter { it.isActive || orders.any { old -> old.id == it.id && old.isActive } }.forEach { OrderNotifications.update(app, it) }
            // Orders removed above stay removed because their ids are in preferredIds; only orders
            // added to the list during the refresh are kept.
            val updated = (loaded.values.toList() + orders.filter { it.id !in loaded && it.id !in preferredIds }).distinctBy { it.id }.sortedByDescending { it.createdAtMillis }
            orders = updated
            persistOrders()
            if (!api.signedIn) orders.firstOrNull { it.canClaimAccount == true && it.trackingToken?.let(attemptedClaims::contains) == false }?.trackingToken?.let {
                // Each token is tried once per Client, even when the claim fails.
                attemptedClaims += it
                // A failed claim is ignored; the order list is already updated.
                runCatching { login("claim-order", api.device("trackingToken" to it)) }
            }
        } finally {
            refreshingOrders = false
        }
    }

}
