package ru.dorlemex.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

class Client(application: Application) : AndroidViewModel(application) {
    val api = Api(application.applicationContext)
    private val cache = application.getSharedPreferences("papa_pizza_cache", Context.MODE_PRIVATE)

    fun removeUnavailableCartLines() {
        if (unavailableCartLineIds.isEmpty()) return
        // Take the set before clearing it, so the filter still sees the ids after
        // unavailableCartLineIds is reset.
        val removed = unavailableCartLineIds
        unavailableCartLineIds = emptySet()
        saveCart(cart.filterNot { it.id in removed })
    }

    // Refreshes cart lines from the current menu and marks lines that can no longer be ordered.
    private fun reconcileCartWithMenu() {
        // With an empty cart or an unloaded menu, nothing is marked unavailable and the cart is
        // not rewritten.
        if (cart.isEmpty() || menu.isEmpty()) {
            unavailableCartLineIds = emptySet()
            return
        }
        val byId = itemsById
        val unavailable = linkedSetOf<String>()
        var changed = false
        val reconciled = cart.map { line ->
            if (line.isCombo) {
                val combo = combos.firstOrNull { it.id == line.comboRuleId && it.active }
                if (combo == null) {
                    unavailable += line.id
                    // Unavailable lines stay in the cart unchanged; only
                    // removeUnavailableCartLines drops them.
                    return@map line
                }
                var allAvailable = true
                val parts = line.parts.map { part ->
                    val item = byId[part.menuItemId]
                    // Combo parts are matched by the line's size name, not by size id.
                    val size = item?.sizeNamed(line.sizeName)
                    if (item == null || size == null) {
                        allAvailable = false
                        return@map part
                    }
                    val modifiers = part.modifiers.mapNotNull { modifier ->
                        val current = item.availableModifiers.firstOrNull { it.id == modifier.id }
                        // Modifiers the item no longer offers are dropped silently; kept ones take
                        // the current name and price.
                        if (current == null) null else modifier.copy(name = current.name, price = current.price)
                    }
                    part.copy(name = item.name, secureImageUrl = item.secureImageUrl, price = size.price, modifiers = modifiers)
                }
                if (!allAvailable) {
                    unavailable += line.id
                    return@map line
                }
                // Uses equality of the copy to detect any refreshed field, so the cart is saved
                // only when something actually differs.
                line.copy(name = combo.name, pricingStrategy = combo.pricingStrategy, fixedPrice = combo.fixedPrice, parts = parts).also { if (it != line) changed = true }
            } else {
                val item = line.menuItemId?.let(byId::get)
                // Size is matched by id first and by name only if the id is gone.
                val size = item?.activeSizes?.firstOrNull { it.id == line.sizeId } ?: item?.sizeNamed(line.sizeName)
                if (item == null || size == null) {
                    unavailable += line.id
                    return@map line
                }
                val modifiers = line.modifiers.mapNotNull { modifier ->
                    val current = item.availableModifiers.firstOrNull { it.id == modifier.id }
                    if (current == null) null else modifier.copy(name = current.name, price = current.price)
                }
                line.copy(name = item.name, secureImageUrl = item.secureImageUrl, sizeId = size.id, sizeName = size.name, price = size.price, modifiers = modifiers, weeklyDeal = item.weeklyDeal).also { if (it != line) changed = true }
            }
        }
        unavailableCartLineIds = unavailable
        if (changed) saveCart(reconciled)
    }

    fun updateLastPaymentMethod(method: String) {
        lastPaymentMethod = method
        cache.edit().putString("lastPayment", method).apply()
    }

    fun updateLastSkipCall(enabled: Boolean) {
        lastSkipCall = enabled
        cache.edit().putBoolean("lastSkipCall", enabled).apply()
    }

    fun start(silent: Boolean = false) {
        (if (silent) this::silent else this::blocking) {
            // A null or non-array response gives an empty list, and points that fail to decode are
            // skipped; an empty result leaves the current points untouched.
            val loaded = (api.call("pos/public", auth = false).takeIf { it !is JsonNull } as? JsonArray)
                ?.mapNotNull { runCatching { codec.decodeFromJsonElement<PublicPointDto>(it) }.getOrNull() }
                ?: emptyList()
            if (loaded.isNotEmpty()) {
                points = loaded
                val savedPoint = loaded.firstOrNull { it.id == pointId }
                    ?: loaded.first()
                // If the saved point still exists, the cart and point are kept. Otherwise the
                // first point is selected without clearing the cart.
                if (pointId != null && loaded.any { it.id == pointId }) {
                    syncZoneForPoint(savedPoint)
                    loadMenu(silent)
                } else {
                    select(savedPoint, clearCartOnChange = false)
                }
            }
        }
    }

    private fun syncZoneForPoint(point: PublicPointDto) {
        val zones = point.deliveryZones.orEmpty().filter { it.active }
        // The saved zone is kept only if it is still active for this point. If the point has no
        // active zones, the id becomes null but the cached value stays.
        selectedZoneId = cache.getString("zoneId", null)
            ?.takeIf { saved -> zones.any { it.id == saved } }
            ?: zones.firstOrNull()?.id
        selectedZoneId?.let { cache.edit().putString("zoneId", it).apply() }
    }

    fun select(value: PublicPointDto, clearCartOnChange: Boolean = true) {
        // Menu data is reset only on a real point change. The cart is cleared only when
        // clearCartOnChange is true.
        if (pointId != value.id) {
            if (clearCartOnChange) {
                cart = emptyList()
                cache.edit().remove("cart").remove("promo").apply()
            }
            cache.edit().putString("point", value.id).apply()
            pointId = value.id
            menu = emptyList()
            banners = emptyList()
            combos = emptyList()
            collections = emptyList()
            offers = emptyList()
            offlineMenu = false
        }
        syncZoneForPoint(value)
        loadMenu()
        if (api.signedIn) silent { loadProfile() }
    }

    fun updateFulfillmentMode(mode: String) {
        fulfillmentMode = mode
        cache.edit().putString("mode", mode).apply()
    }

    fun updateSelectedZone(zone: DeliveryZoneDto) {
        selectedZoneId = zone.id
        cache.edit().putString("zoneId", zone.id).apply()
    }

    /**
     * Defaults are the current values, so callers can change a single field.
     */
    fun updateAddressFields(
        street: String = deliveryStreet,
        apt: String = apartment,
        ent: String = entrance,
        fl: String = floor,
        ic: String = intercom,
    ) {
        deliveryStreet = street
        this.apartment = apt
        this.entrance = ent
        this.floor = fl
        this.intercom = ic
        cache.edit()
            .putString("street", street)
            .putString("apartment", apt)
            .putString("entrance", ent)
            .putString("floor", fl)
            .putString("intercom", ic)
            .apply()
    }

    /**
     * A saved address supplies only the street, so the other fields are cleared.
     */
    fun applySavedAddress(addr: CustomerAddressDto) = updateAddressFields(
        street = addr.address,
        apt = "",
        ent = "",
        fl = "",
        ic = "",
    )

}
