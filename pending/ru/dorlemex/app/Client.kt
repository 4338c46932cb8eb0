package ru.dorlemex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class Client(val app: Application) : AndroidViewModel(app) {
val api = Api(app)
    val prefs = api.prefs
    val cache = api.cache
    var points by mutableStateOf(emptyList<PublicPointDto>())
    var pointId by mutableStateOf<String?>(cache.getString("point", null))
    /**
     * The elvis fallback also covers a stored null, so the mode is never null.
     */
    var fulfillmentMode by mutableStateOf(cache.getString("mode", "DELIVERY") ?: "DELIVERY")
    var selectedZoneId by mutableStateOf<String?>(cache.getString("zoneId", null))
    var deliveryStreet by mutableStateOf(cache.getString("street", "") ?: "")
    var apartment by mutableStateOf(cache.getString("apartment", "") ?: "")
    var entrance by mutableStateOf(cache.getString("entrance", "") ?: "")
    var floor by mutableStateOf(cache.getString("floor", "") ?: "")
    var intercom by mutableStateOf(cache.getString("intercom", "") ?: "")
    var menu by mutableStateOf(emptyList<MenuItemDto>())
    var categories by mutableStateOf(emptyList<MenuCategoryDto>())
    var banners by mutableStateOf(emptyList<PromoBannerDto>())
    var offers by mutableStateOf(emptyList<MenuPromotionDto>())
    var combos by mutableStateOf(emptyList<ComboRuleDto>())
    var collections by mutableStateOf(emptyList<MenuCollectionDto>())
    /**
     * Any decode failure, such as a malformed or outdated cached value, falls back to an empty
     * cart so construction never throws.
     */
    var cart by mutableStateOf(runCatching { codec.decodeFromString<List<CartLine>>(cache.getString("cart", "[]")!!) }.getOrDefault(emptyList()))
    var profile by mutableStateOf<ClientProfileDto?>(null); private set
    var addresses by mutableStateOf(emptyList<ClientAddressDto>()); private set
    /**
     * Cached orders are shown before any refresh; a cached value that fails to decode yields an
     * empty list.
     */
    var orders by mutableStateOf(runCatching { codec.decodeFromString<List<ClientOrderDto>>(cache.getString("orders", "[]")!!) }.getOrDefault(emptyList()))
    var promoEnabled by mutableStateOf(cache.getBoolean("promoPush", true)); private set
    var loading by mutableStateOf(false); private set
    var loadMenuError by mutableStateOf(false); private set
    var isRefreshingOrders by mutableStateOf(false)
    var isRefreshingProfile by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var welcomePin by mutableStateOf<String?>(cache.getString("welcomePin", null))
    var tab by mutableIntStateOf(0)
    var submitting by mutableStateOf(false); private set
    var focusedOrderId by mutableStateOf<String?>(null)
    var activeProposalOrderId by mutableStateOf<String?>(null)
    var activeFeedbackOrderId by mutableStateOf<String?>(null)
    var promotedItem by mutableStateOf<MenuItemDto?>(null)
    var acceptedOrder by mutableStateOf<ClientOrderDto?>(null)
    var showsCart by mutableStateOf(false); var showsCheckout by mutableStateOf(false)
    var showsLogin by mutableStateOf(false); var showsPointPicker by mutableStateOf(false)
    var pendingPromoCode by mutableStateOf<String?>(null)
    var pendingQuote by mutableStateOf<CheckoutQuoteDto?>(null)
    var pendingGiftSelected by mutableStateOf(false)
    var isAppForeground by mutableStateOf(true)
    var offlineMenu by mutableStateOf(false)
    var isOnline by mutableStateOf(true); var openComboShortcut by mutableStateOf(false); private var menuJob: Job? = null
    var remoteConfig by mutableStateOf<MobileConfigDto?>(null)
    var updateBannerDismissed by mutableStateOf(false)
    var lastPaymentMethod by mutableStateOf(cache.getString("lastPayment", "CARD") ?: "CARD")
    var lastSkipCall by mutableStateOf(cache.getBoolean("lastSkipCall", false))
    var unavailableCartLineIds by mutableStateOf<Set<String>>(emptySet()); private set
private val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var sessionRevision = 0

    /**
     * AtomicFile writes replace the file as a whole, so a read sees either the previous or the new
     * complete catalog.
     */
    private val cacheFile = AtomicFile(File(app.cacheDir, "catalog-v1.json"))
    private val attemptedClaims = mutableSetOf<String>()

    init {
        startConnectivityMonitor()
        silent {
            // Show the cached catalog for the current point until the live menu arrives.
            val snapshot = withContext(Dispatchers.IO) { loadSavedCatalog(this@Client) }
            // The snapshot is applied only if it was saved for the currently selected point and no
            // menu has been loaded yet, so a stale catalog never replaces a live one.
            if (snapshot != null && snapshot.pointId == pointId && menu.isEmpty()) {
                points = snapshot.points
                applyCatalog(snapshot.items, snapshot.categories, snapshot.banners, snapshot.offers, snapshot.combos, snapshot.collections)
                // Marks the shown catalog as coming from the saved snapshot.
                offlineMenu = true
            }
            start(true)
        }
        silent { loadAppConfig() }
        silent { register() }
        // The profile is fetched only for a signed-in session.
        if (api.signedIn) silent { loadProfile() }
    }

    /**
     * Null when no point is selected or the selected id is not among the loaded points, for
     * example before the point list arrives.
     */
    val point: PublicPointDto? get() = points.firstOrNull { it.id == pointId }

}
