package ru.dorlemex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * App-wide view model holding the catalog, cart and connectivity state and exposing the
 * customer actions.
 */
class Client(application: Application) : AndroidViewModel(application) {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * A blank build setting falls back to the default backend URL.
     */
    private val api: Api = BackendApi(
        baseUrl = BuildConfig.BACKEND_BASE_URL.ifBlank { DefaultBackendBaseUrl },
    )
    private val cache: SharedPreferences =
        application.getSharedPreferences(MenuPrefsName, Context.MODE_PRIVATE)
    private val connectivityManager: ConnectivityManager? =
        application.getSystemService(ConnectivityManager::class.java)

    private suspend fun loadAppConfig() {
        remoteConfig = codec.decodeFromJsonElement<AppRemoteConfigDto?>(
            api.call("client/app-config", auth = false),
        )
    }

    fun cartPerkHint(itemsTotal: BigDecimal, includeGifts: Boolean): CartPerkHint? {
        data class Goal(
            val kind: CartPerkHint.Kind,
            val threshold: BigDecimal,
            val unreached: (BigDecimal) -> String,
            val reached: String,
        )

        val goals = mutableListOf<Goal>()

        val deliveryThreshold = freeDeliveryThreshold()
        // The delivery goal applies only to delivery orders with a paid base price and a positive
        // free-delivery threshold.
        if (fulfillmentMode == "DELIVERY" && effectiveDeliveryBasePrice() > BigDecimal.ZERO &&
            deliveryThreshold != null && deliveryThreshold > BigDecimal.ZERO
        ) {
            goals += Goal(
                kind = CartPerkHint.Kind.DELIVERY,
                threshold = deliveryThreshold,
                unreached = { remaining -> "Ещё ${remaining.rub} — и доставка бесплатно" },
                reached = "Доставка будет бесплатной",
            )
        }

        if (includeGifts) {
            for (p in activeGiftPromotions()) {
                // Promotions without a positive threshold add no goal.
                val giftThreshold = p.threshold ?: continue
                if (giftThreshold <= BigDecimal.ZERO) continue
                val title = p.name.nilIfBlank() ?: "подарок"
                // A missing gift price counts as positive, so the text names a price. Only zero or
                // less reads as a free gift.
                val value = p.giftPrice ?: BigDecimal.ONE
                val phrase = if (value > BigDecimal.ZERO) {
                    "«$title» за ${value.rub}"
                } else {
                    "«$title» в подарок"
                }
                goals += Goal(
                    kind = CartPerkHint.Kind.GIFT,
                    threshold = giftThreshold,
                    unreached = { remaining -> "Ещё ${remaining.rub} — и $phrase" },
                    reached = "Подарок открыт: $phrase",
                )
            }
        }

        if (goals.isEmpty()) return null
        // Cheapest goal still ahead drives the bar; once all are crossed, celebrate.
        goals.sortBy { g -> g.threshold }
        // Goals are sorted by threshold, so this picks the cheapest one the cart has not reached
        // yet.
        val next = goals.firstOrNull { g -> itemsTotal < g.threshold }
        // Every goal is reached here. The hint kind is the shared kind, or COMBINED when delivery
        // and gift goals are mixed.
        if (next == null) {
            val allDelivery = goals.all { g -> g.kind == CartPerkHint.Kind.DELIVERY }
            val allGift = goals.all { g -> g.kind == CartPerkHint.Kind.GIFT }
            return when {
                allDelivery -> CartPerkHint(
                    kind = CartPerkHint.Kind.DELIVERY,
                    text = goals.last().reached,
                    progress = 1f,
                )
                allGift -> CartPerkHint(
                    kind = CartPerkHint.Kind.GIFT,
                    text = goals.last().reached,
                    progress = 1f,
                )
                else -> CartPerkHint(
                    kind = CartPerkHint.Kind.COMBINED,
                    text = "Бесплатная доставка и подарок открыты",
                    progress = 1f,
                )
            }
        }
        // Ratio of the cart total to the next threshold, clamped to 0..1; a total of 600 against
        // 1000 gives 0.6.
        val progress = (itemsTotal.toFloat() /
            next.threshold.toFloat()).coerceIn(0f, 1f)
        // Never negative, so the hint never asks for a negative amount.
        val remaining = (next.threshold - itemsTotal).coerceAtLeast(BigDecimal.ZERO)
        return CartPerkHint(next.kind, next.unreached(remaining), progress)
    }

    private inline fun <reified T> savedList(key: String): List<T> = runCatching {
        // A missing key decodes as an empty list, and any decode failure also yields an empty
        // list.
        codec.decodeFromString<List<T>>(cache.getString(key, "[]")!!)
    }.getOrDefault(emptyList())

    /**
     * Failures are swallowed, so the job always completes normally after the minimum loading
     * period.
     */
    fun action(block: suspend () -> Unit): Job = viewModelScope.launch { runActionWithMinimumLoading { runCatching { block() } } }

    fun silent(block: suspend () -> Unit): Job = viewModelScope.launch { runCatching { block() } }

    override fun onCleared() {
        super.onCleared()
        networkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
    }

    private fun startConnectivityMonitor() {
        val manager = connectivityManager ?: return
        // If the query throws, the app assumes it is online rather than blocking actions.
        online = runCatching {
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Network events arrive on a binder thread; hop to the main scope before touching state.
            override fun onAvailable(network: Network) {
                viewModelScope.launch {
                    online = true
                    // A pending order push is retried before the catalog refresh.
                    pendingPlacedOrderSyncAt?.let { retryFailedOrderPush(it) }
                    refresh()
                }
            }

            override fun onLost(network: Network) {
                viewModelScope.launch {
                    // Another network may already be the default when this one drops, so state is
                    // checked again. Only a confirmed loss of internet clears the online flag.
                    val stillOnline = runCatching {
                        val active = manager.activeNetwork
                        val capabilities = manager.getNetworkCapabilities(active)
                        capabilities != null &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    }.getOrDefault(true)
                    if (!stillOnline) {
                        online = false
                    }
                }
            }
        }
        networkCallback = callback
        // If registration fails, the online flag keeps its initial value.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
    }

    private fun applyCatalog(
        rawItems: List<MenuItemDto>,
        rawCategories: List<MenuCategoryDto>,
        rawBanners: List<PromoBannerDto>,
        rawOffers: List<MenuPromotionDto>,
        rawCombos: List<ComboRuleDto>,
        rawCollections: List<MenuCollectionDto>,
    ) {
        // Available items come first, then items are sorted by name.
        menu = rawItems.sortedWith(compareByDescending<MenuItemDto> { it.available }.thenBy { it.name })
        categories = rawCategories.sortedByDescending { it.sortOrder }
        banners = rawBanners.filter { it.active }.sortedByDescending { it.sortOrder }
        offers = rawOffers.filter { it.covers() }
        combos = rawCombos.filter { it.active }.sortedByDescending { it.sortOrder }
        val orderableIds = menu.filter { it.isOrderable() }.map { it.id }.toSet()
        // Collections keep only orderable items, and collections left empty are dropped.
        collections = rawCollections
            .sortedByDescending { it.sortOrder }
            .mapNotNull { collection ->
                val ids = collection.resolvedItemIds.filter { id -> orderableIds.contains(id) }
                if (ids.isEmpty()) null else collection.copy(itemIds = emptyList(), resolvedItemIds = ids)
            }
        // Bring the cart in line with the refreshed menu.
        reconcileCartWithMenu()
    }
}
