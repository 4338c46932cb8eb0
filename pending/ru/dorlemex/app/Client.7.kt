package ru.dorlemex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class Client(private val app: Application) : AndroidViewModel(app) {

    private var sessionRevision = 0
    private val api = Api(app)
    private val prefs: SharedPreferences = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private val cache: SharedPreferences = app.getSharedPreferences("cache", Context.MODE_PRIVATE)

    enum class Screen { HOME, MENU, LOGIN, PROFILE, ORDERS }

    val customerToken: String? get() = api.customerToken
    val authenticated: Boolean get() = api.signedIn

    /**
     * Prefers the id of the selected point and falls back to the one stored by the api when no
     * point is set.
     */
    val pointId: String? get() = point?.id ?: api.pointId

    data class SelectedModifier(
        val id: String,
        val name: String,
        val priceKopeks: Long,
        val quantity: Int,
    ) {
        /**
         * Price times quantity, e.g. 5000 kopeks × 2 = 10000 kopeks.
         */
        val total: Long get() = priceKopeks * quantity
        /**
         * A quantity of 1 shows the bare name; 2 gives "Cheese × 2".
         */
        val label: String get() = if (quantity > 1) "$name × $quantity" else name
    }

    private data class MenuLoad(
        val categories: List<MenuCategoryDto>,
        val items: List<MenuItemDto>,
    )

    private data class StoredCart(
        val posId: String,
        val posName: String?,
        val items: List<CartItem>
    )

    private data class CartEffectiveness(
        val activePosId: String,
        val itemsTotalKopeks: Long,
    )

    private data class CheckoutResolution(
        val valid: Boolean,
        val itemIds: List<String>,
        val subtotalKopeks: Long,
        val reason: String?,
        val action: NativeCartAction?,
        val store: NativeStoreView?,
        val pickupItems: List<NativePickupItem>,
        val effectiveness: CartEffectiveness?,
    ) {
        fun toRequestItems(): List<OrderItemDto> =
            pickupItems.map { pickup ->
                OrderItemDto(
                    itemId = pickup.itemId,
                    quantity = pickup.quantity,
                    modifiers = pickup.modifiers.map { modifier ->
                        OrderModifierDto(
                            modifierId = modifier.id,
                            quantity = modifier.quantity,
                        )
                    },
                )
            }
    }

    private fun resolveModifiers(
        available: List<ClientOrderModifierDto>,
        all: List<MenuModifierDto>,
    ): List<SelectedModifier> = available.mapNotNull { selected ->
        val modifier = all.firstOrNull { it.id == selected.modifierId } ?: return@mapNotNull null
        SelectedModifier(
            id = modifier.id,
            name = modifier.name,
            priceKopeks = modifier.price,
            quantity = selected.quantity,
        )
    }

    suspend fun register() {
        api.call("client/devices/register", "POST", api.device(
            "pushToken" to prefs.getString("push", null),
            "pushPromoEnabled" to promoEnabled,
        ), authenticated = api.signedIn)
    }

    var profile by mutableStateOf<CustomerProfileDto?>(null)
    var addresses by mutableStateOf<List<CustomerAddressDto>>(emptyList())
    var orders by mutableStateOf<List<ClientOrderDto>>(emptyList())
    var profileError by mutableStateOf<String?>(null)
    var refreshingProfile by mutableStateOf(false)
    var loggingIn by mutableStateOf(false)


    suspend fun loadProfile() {
        refreshingProfile = true
        try {
            // With no point id the query string is empty and the profile is requested without
            // posId.
            val pos = pointId?.let { "?posId=${segment(it)}" }.orEmpty()
            profile = codec.decodeFromJsonElement<CustomerProfileDto?>(api.call("client/profile$pos", authenticated = true))
            val addressPayload = api.call("client/addresses", authenticated = true)
            // Addresses that fail to decode are skipped.
            addresses = (addressPayload as? JsonArray).orEmpty().mapNotNull {
                runCatching { codec.decodeFromJsonElement<CustomerAddressDto>(it) }.getOrNull()
            }
        } finally {
            // Runs even when a call throws, so the refresh flag never sticks; the exception still
            // reaches the caller.
            refreshingProfile = false
        }
    }

    suspend fun login(path: String, body: JsonObject) {
        // Any failure in this block is swallowed, so a failed login leaves the current state
        // unchanged.
        runCatching {
            val session = codec.decodeFromJsonElement<AuthSessionPayloadDto>(api.call("client/auth/$path", "POST", body))
            sessionRevision++
            api.save(session)
            profile = session.customer
            session.bonusPin?.let { pin ->
                welcomePin = pin
                cache.edit().putString("welcomePin", pin).apply()
            }
            // Profile and device failures are caught separately so they do not abort the login
            // after the session is saved.
            runCatching { loadProfile() }
            runCatching { register() }
            refreshOrders(history = true)
        }
    }

    fun clearProfile(keepOrders: Boolean = false) {
        // Bumped here and on login, so every session change yields a new value.
        sessionRevision++
        profile = null
        addresses = emptyList()
        welcomePin = null
        cache.edit().remove("welcomePin").apply()
        if (!keepOrders) {
            // Only active orders that can still be tracked by token are kept.
            val ids = orders.filter { it.isActive() && !it.trackingToken.isNullOrBlank() }
            // Notifications are cancelled from the old list before it is replaced; the ids would
            // be lost otherwise.
            orders.filterNot { it in ids }.forEach { OrderNotifications.cancel(app, it.id) }
            orders = ids
            persistOrders()
        }
    }

}
