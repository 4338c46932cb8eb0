/*
 * Holds the ordering app's UI state as Compose state in one view model: pickup and delivery
 * points, the menu catalog of one point, the cart, the customer profile and the order list.
 * Startup shows a catalog snapshot from an AtomicFile, then start() loads points and hands off to
 * select() or loadMenu(), which fill the catalog through applyCatalog() and re-check the cart
 * against it in reconcileCartWithMenu(). Small choices, the cart, orders and the pending order key
 * are written to the `cache` preferences, so they survive a restart. Network work runs in
 * viewModelScope through action(), which raises `submitting` and reports failures in `error`, or
 * through silent(), which drops failures. sessionRevision ties order refreshes and advent coupons
 * to one sign-in session.
 */
package ru.dorlemex.app

import android.app.Application
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement


/**
 * Each `by mutableStateOf` property is Compose snapshot state, so UI that reads it recomposes when
 * it is reassigned. Coroutines launched here live in viewModelScope and end when the view model is
 * cleared.
 */
class Client(val app: Application) : AndroidViewModel(app) {
    val api = Api(app)
    /**
     * prefs is read here only for the "push" token in register(). Everything else this class keeps
     * goes to cache.
     */
    val prefs = api.prefs
    val cache = api.cache
    var points by mutableStateOf(emptyList<PublicPointDto>())
    /**
     * Restored from the cache key "point". start() keeps it only if the loaded points still
     * contain that id, and otherwise replaces it through select().
     */
    var pointId by mutableStateOf<String?>(cache.getString("point", null))
    /**
     * The elvis only satisfies the nullable return type of getString. A missing key already yields
     * "DELIVERY".
     */
    var fulfillmentMode by mutableStateOf(cache.getString("mode", "DELIVERY") ?: "DELIVERY")
    /**
     * syncZoneForPoint() overwrites this once the point's zones are known. If the saved id is no
     * longer an active zone there, the first active zone takes its place.
     */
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
     * Cart restored from cached JSON. Any decode failure, for example after CartLine's shape
     * changed, gives an empty cart instead of a crash.
     */
    var cart by mutableStateOf(runCatching { codec.decodeFromString<List<CartLine>>(cache.getString("cart", "[]")!!) }.getOrDefault(emptyList()))
    var profile by mutableStateOf<CustomerProfileDto?>(null)
    var addresses by mutableStateOf(emptyList<CustomerAddressDto>()); private set
    /**
     * Orders restored the same way. persistOrders() and place() write this key back.
     */
    var orders by mutableStateOf(runCatching { codec.decodeFromString<List<ClientOrderDto>>(cache.getString("orders", "[]")!!) }.getOrDefault(emptyList()))
    /**
     * Sent as pushPromoEnabled with every device registration in register().
     */
    var promoEnabled by mutableStateOf(cache.getBoolean("promoPush", true))
    var loading by mutableStateOf(false); private set
    var loadMenuError by mutableStateOf(false); private set
    var isRefreshingOrders by mutableStateOf(false)
    var isRefreshingProfile by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Set from the bonus PIN that login() receives and removed again by clearProfile().
     */
    var welcomePin by mutableStateOf<String?>(cache.getString("welcomePin", null))
    var tab by mutableIntStateOf(0)
    var submitting by mutableStateOf(false)
    var focusedOrderId by mutableStateOf<String?>(null)
    var activeProposalOrderId by mutableStateOf<String?>(null)
    var activeFeedbackOrderId by mutableStateOf<String?>(null)
    var promotedItem by mutableStateOf<String?>(null)
    var acceptedOrder by mutableStateOf<ClientOrderDto?>(null)
    var showsCart by mutableStateOf(false); var showsCheckout by mutableStateOf(false)
    var showsLogin by mutableStateOf(false); var showsPointPicker by mutableStateOf(false)
    var pendingPromoCode by mutableStateOf<String?>(null)
    /**
     * The quote, promo code and gift flag that proceedToCheckout() hands from the cart screen to
     * checkout.
     */
    var pendingQuote by mutableStateOf<OrderQuoteResponseDto?>(null)
    var pendingGiftSelected by mutableStateOf(false)
    /** The prize-shelf coupon chosen for the cart; usable only while currentAdventScope() stays the same. */
    var adventCoupon by mutableStateOf<AdventCoupon?>(null)
    /** Signed-in owner, selected point and session revision; null when signed out or no point is chosen. */
    fun currentAdventScope(): AdventCouponScope? {
        // Both the owner and pointId must be present. A signed-out user or a missing point gives
        // no scope, so no coupon can match.
        val owner = profile?.id ?: return null
        // sessionRevision is part of the scope, so after login() or clearProfile() bumps it, a
        // coupon chosen earlier no longer matches currentAdventScope().
        return AdventCouponScope(owner, pointId ?: return null, sessionRevision)
    }
    fun clearAdventCoupon() {
        adventCoupon = null
    }
    var isAppForeground by mutableStateOf(true)
    var offlineMenu by mutableStateOf(false)
    /**
     * menuJob keeps the running menu load, so each new loadMenu() cancels the one before it.
     */
    var isOnline by mutableStateOf(true); var openComboShortcut by mutableStateOf(false); private var menuJob: Job? = null
    var remoteConfig by mutableStateOf<AppRemoteConfigDto?>(null)
    var updateBannerDismissed by mutableStateOf(false)
    // The cart's promo code, kept in the cache under "promo" until an order takes it.
    var promoCode by mutableStateOf(cache.getString("promo", null).nilIfBlank()); private set
    // The game coupon the checkout was opened with.
    var checkoutAdventCoupon by mutableStateOf<AdventCoupon?>(null); private set
    var zoneNeedsRequest by mutableStateOf(false)
    /**
     * Read from the cache at startup and never written in this class.
     */
    var onboarded by mutableStateOf(cache.getBoolean("onboarded", false))
    var lastPaymentMethod by mutableStateOf(cache.getString("lastPayment", "CARD") ?: "CARD")
    var lastSkipCall by mutableStateOf(cache.getBoolean("lastSkipCall", false))
    /**
     * Filled by reconcileCartWithMenu(). Those lines stay in the cart until
     * removeUnavailableCartLines(), clearCart() or setting their quantity to zero.
     */
    var unavailableCartLineIds by mutableStateOf<Set<String>>(emptySet()); private set
    /**
     * Null when the service cannot be cast. In that case startConnectivityMonitor() does nothing
     * and isOnline stays true.
     */
    private val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Bumped by login() and clearProfile(). refreshOrders() compares it before writing results,
     * and currentAdventScope() includes it.
     */
    private var sessionRevision = 0

    /**
     * Catalog snapshot of the last successful live menu load. It is read once at startup and
     * rewritten after each successful loadMenu().
     */
    private val cacheFile = AtomicFile(File(app.cacheDir, "catalog-v1.json"))
    /**
     * Tracking tokens already used for an account claim in this view model's lifetime, so each
     * token is claimed at most once per instance.
     */
    private val attemptedClaims = mutableSetOf<String>()

    /**
     * The connectivity monitor is registered first, so isOnline is set before any request runs.
     * The four silent jobs then run at the same time.
     */
    init {
        startConnectivityMonitor()
        silent {
            // Show the cached catalog for the current point until the live menu arrives.
            val snapshot = withContext(Dispatchers.IO) { readCachedSnapshot() }
            // The snapshot is used only if it belongs to the saved point and no live menu has
            // arrived yet. offlineMenu marks the catalog as stale until loadMenu() clears the
            // flag.
            if (snapshot != null && snapshot.pointId == pointId && menu.isEmpty()) {
                points = snapshot.points
                applyCatalog(snapshot.items, snapshot.categories, snapshot.banners, snapshot.offers, snapshot.combos, snapshot.collections)
                offlineMenu = true
            }
            // start(true) runs whether or not a snapshot was used. Its failures are not shown to
            // the user.
            start(true)
        }
        silent { loadAppConfig() }
        silent { register() }
        // The profile is fetched at startup only when api reports a stored session.
        if (api.signedIn) silent { loadProfile() }
    }

    /**
     * Null while points are still loading or when pointId matches none of them.
     */
    val point: PublicPointDto? get() = points.firstOrNull { it.id == pointId }

    /// Активные зоны доставки текущей точки.
    val activeZones: List<DeliveryZoneDto>
        get() = point?.deliveryZones.orEmpty().filter { it.active }
    /**
     * The saved zone if it is still active, otherwise the first active zone. With active zones
     * [z1, z2] and selectedZoneId "gone", the result is z1. Without active zones it is null.
     */
    val selectedZone: DeliveryZoneDto? get() = activeZones.firstOrNull { it.id == selectedZoneId } ?: activeZones.firstOrNull()
    /// «Город · Адрес» точки; если есть только одно из них — оно, иначе название точки.
    /// Пока точка не выбрана — приглашение выбрать пиццерию.
    val headerSubtitle: String
        get() {
            // Example: cityName "A" and address "B" give "A · B". A blank cityName gives "B". Both
            // blank give the point's name.
            val p = point ?: return "Выберите пиццерию"
            val city = p.cityName?.nilIfBlank()
            val address = p.address.nilIfBlank()
            return when {
                city != null && address != null -> "$city · $address"
                address != null -> address
                city != null -> city
                else -> p.name
            }
        }
    val formattedFullAddress: String
        get() = buildList {
            // Blank parts are skipped after trimming. Street "S", apartment "12", empty entrance,
            // floor "3" gives "S, кв. 12, этаж 3".
            deliveryStreet.trim().takeIf { it.isNotEmpty() }?.let(this::add)
            apartment.trim().takeIf { it.isNotEmpty() }?.let { add("кв. $it") }
            entrance.trim().takeIf { it.isNotEmpty() }?.let { add("подъезд $it") }
            floor.trim().takeIf { it.isNotEmpty() }?.let { add("этаж $it") }
            intercom.trim().takeIf { it.isNotEmpty() }?.let { add("домофон $it") }
        }.joinToString(", ")
    /**
     * Rebuilt on every read. Methods that look up many ids copy it into a local first. Unorderable
     * items are left out, so a lookup of one of them returns null.
     */
    val itemsById: Map<String, MenuItemDto> get() = menu.filter { it.isOrderable }.associateBy { it.id }
    /// Комбо, которые прямо сейчас можно собрать: активные и проходящие [isBuildable].
    val buildableCombos: List<ComboRuleDto> get() = combos.filter { it.active && isBuildable(it) }.sortedByDescending { it.priority }
    /**
     * Recomputed on every read from menu, categories and buildableCombos.
     */
    val sections: List<MenuSectionUi> get() {
        val orderable = menu.filter { it.isOrderable }
        // Within a category, items go by descending priority, then by name.
        val grouped = orderable.groupBy { it.categoryId }.mapValues { it.value.sortedWith(SectionItemPriorityThenName(SectionItemPriorityDescending)) }
        val sortedCats = categories.sortedWith(CategoryPriorityDescending)
        // Категории показываем только если в них есть позиции — пустые из меню исчезают
        val nonEmptyCatIds = sortedCats.map { it.id }.filter { grouped[it]?.isNotEmpty() == true }.toSet()
        // Комбо попадает в непустую категорию, на которую ссылается любой из его слотов. Если комбо покрывает
        // несколько категорий — берём первую по порядку меню; если не пересекается ни с одной — отдельная секция «Комбо».
        val combosByCategory = LinkedHashMap<String, MutableList<ComboRuleDto>>()
        val orphanCombos = mutableListOf<ComboRuleDto>()
        for (combo in buildableCombos) {
            // Example: a combo whose slots reference categories {drinks, pizza}, with pizza listed
            // before drinks and both non-empty, lands in the pizza section. If neither is
            // non-empty, it goes to the orphan list.
            val referenced = combo.slots.flatMap { it.categoryIds }.toSet()
            val target = sortedCats.firstOrNull { it.id in nonEmptyCatIds && it.id in referenced }
            if (target != null) combosByCategory.getOrPut(target.id) { mutableListOf() }.add(combo) else orphanCombos.add(combo)
        }
        val result = mutableListOf<MenuSectionUi>()
        // The orphan "Комбо" section, if any, comes before every category section.
        if (orphanCombos.isNotEmpty()) result.add(MenuSectionUi(id = MenuSectionUi.COMBO_SECTION_ID, title = "Комбо", subtitle = null, items = emptyList(), combos = orphanCombos))
        sortedCats.forEach { category ->
            if (category.id in nonEmptyCatIds) {
                result.add(MenuSectionUi(id = category.id, title = category.name, subtitle = category.description, items = grouped[category.id].orEmpty(), combos = combosByCategory[category.id].orEmpty()))
            }
        }
        return result
    }

    /**
     * Built only from items that appear in sections, so tags of unorderable items or of items
     * without a listed category are not offered. Duplicates are merged by id and sorted by
     * displayOrder, then name.
     */
    val availableTags: List<MenuTagDto>
        get() = sections
            .flatMap { it.items }
            .flatMap { it.tags }
            .distinctBy { it.id }
            .sortedWith(compareBy<MenuTagDto> { it.displayOrder }.thenBy { it.name })

    /**
     * Counts units, not lines. Two lines of quantity 2 and 3 give 5.
     */
    val cartItemCount: Int get() = cart.sumOf { it.quantity }
    // Сумма позиций без скидки.
    val cartItemsTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l -> acc + l.lineSubtotal }
    // Сумма к оплате: из суммы каждой позиции вычитается недельная скидка (не ниже нуля).
    val cartEffectiveTotal: BigDecimal get() = cart.fold(BigDecimal.ZERO) { acc, l ->
        acc + (l.lineSubtotal - l.weeklyDiscountTotal).coerceAtLeast(BigDecimal.ZERO)
    }
    val pastOrders: List<ClientOrderDto> get() = orders.filter { !it.isActive }
    val activeOrders: List<ClientOrderDto> get() = orders.filter { it.isActive }
    // На бейдже считаем активные заказы плюс заказы с ожидающим предложением.
    val activeBadgeCount: Int get() = activeOrders.size + activeOrders.count { it.pendingProposal != null }
    /**
     * A null config or a blank field falls back to the built-in address.
     */
    val privacyUrl: String get() = remoteConfig?.privacyPolicyUrl.nilIfBlank() ?: "https://pizzeria.example/privacy"
    val supportUrl: String? get() = remoteConfig?.supportUrl.nilIfBlank()
    // true, если версия приложения ниже минимальной версии Android из удалённой конфигурации.
    val requiresForceUpdate: Boolean get() {
        // False until remoteConfig has loaded or while minAndroidVersion is blank.
        val minVersion = remoteConfig?.minAndroidVersion.nilIfBlank() ?: return false
        return SemVer.compare(api.appVersion, minVersion) < 0
    }
    // true, если обязательного обновления нет, но доступна более новая версия.
    val hasSoftUpdate: Boolean get() {
        // A forced update hides the soft one, so the UI never offers both at once.
        if (requiresForceUpdate) return false
        val latest = remoteConfig?.latestAndroidVersion.nilIfBlank() ?: return false
        return SemVer.compare(api.appVersion, latest) < 0
    }

    // Последний завершённый заказ, в котором есть хотя бы одна обычная позиция из текущего меню.
    val lastRepeatableOrder: ClientOrderDto?
        get() {
            // refreshOrders() sorts orders newest first and place() prepends the new order, so
            // after those calls the first match is the most recent eligible order.
            val itemsById = itemsById
            return pastOrders.firstOrNull { order ->
                order.status == OrderStatus.COMPLETED &&
                    order.items.any { !it.gift && !it.isCombo && it.menuItemId != null && itemsById[it.menuItemId] != null }
            }
        }

    /**
     * Distinct items from completed orders, in order-list order, up to limit. The limit check
     * follows each add, so a limit of 0 or less still returns one item when any match.
     */
    fun recentOrderedItems(limit: Int = 5): List<MenuItemDto> {
        val itemsById = itemsById
        val seen = mutableSetOf<String>()
        val result = mutableListOf<MenuItemDto>()
        pastOrders.filter { it.status == OrderStatus.COMPLETED }.forEach { order ->
            order.items.filter { !it.gift && !it.isCombo && it.menuItemId != null }.forEach { item ->
                val id = item.menuItemId ?: return@forEach
                // Items no longer orderable in the current menu are skipped and do not count
                // toward the limit.
                val entity = itemsById[id] ?: return@forEach
                if (seen.add(id)) result.add(entity)
                if (result.size >= limit) return result
            }
        }
        return result
    }

    // Скидочные промо на конкретную позицию меню, действующие сейчас, с блюдом из каталога.
    fun dishPromotions(): List<MenuPromotionDto> {
        // An offer counts only if it has a discount code, a percent above zero (null is read as
        // zero), covers() holds, and its menuItemId is orderable in the current menu.
        val itemsById = itemsById
        return offers.filter { offer ->
            offer.discountCode != null && (offer.discountPercent ?: 0) > 0 &&
                offer.covers() && offer.menuItemId?.let { itemsById[it] } != null
        }
    }

    // Действующие подарки за сумму заказа (isGift) с положительным порогом.
    fun activeGiftPromotions(): List<MenuPromotionDto> = offers
        .filter { it.isGift && it.covers() && (it.threshold ?: BigDecimal.ZERO) > BigDecimal.ZERO }
        .sortedBy { it.threshold ?: BigDecimal.ZERO }

    // Позиции подборки в порядке resolvedItemIds — только те, что есть в каталоге.
    fun itemsInCollection(col: MenuCollectionDto): List<MenuItemDto> {
        val itemsById = itemsById
        // Ids absent from itemsById, meaning unorderable or unknown, are dropped. The order of
        // resolvedItemIds is kept.
        return col.resolvedItemIds.mapNotNull { itemsById[it] }
    }

    // Фильтр по тегам: позиция остаётся, если у неё есть все отмеченные теги.
    // Раздел без подходящих позиций не показываем совсем.
    fun sectionsWithTags(tagIds: Set<String>): List<MenuSectionUi> =
        sections.mapNotNull { section ->
            val items = section.items.filter { dish -> tagIds.all { it in dish.tags.map { t -> t.id }.toSet() } }
            if (items.isEmpty()) null else section.copy(items = items)
        }

    // Кандидаты на слот: доступные к заказу позиции, не исключённые слотом, из его категорий
    // и с размером, разрешённым правилом. Результат отсортирован и без повторов.
    fun candidates(slot: ComboSlotDto, rule: ComboRuleDto): List<MenuItemDto> {
        // A slot with no categoryIds accepts any category. A rule with no allowedSizes accepts any
        // size. Sizes are compared ignoring case.
        val excluded = slot.excludedMenuItemIds.toSet()
        return menu
            .filter { it.isOrderable && excluded.contains(it.id).not() }
            .filter { slot.categoryIds.isEmpty() || slot.categoryIds.contains(it.categoryId) }
            .filter { rule.allowedSizes.isEmpty() || it.activeSizes.any { size -> rule.allowedSizes.any { allowed -> allowed.equals(size.name, ignoreCase = true) } } }
            .sortedWith(CandidatePriorityThenName(CandidatePriorityDescending))
            .distinctBy { it.id }
    }

    // Размеры для сборки комбо — по кандидатам первого слота; если правило ограничивает
    // размеры, остаются только разрешённые, в порядке правила.
    fun sizeOptions(rule: ComboRuleDto): List<String> {
        // Only the first of orderedSlots is checked, so sizes that other slots lack can still
        // appear.
        val rep = rule.orderedSlots.firstOrNull() ?: return emptyList()
        val sizes = mutableListOf<String>()
        for (item in candidates(rep, rule)) {
            for (size in item.activeSizes) {
                // Sizes are collected without case-sensitive duplicates. The first spelling met is
                // kept.
                if (sizes.none { it.equals(size.name, ignoreCase = true) }) sizes.add(size.name)
            }
        }
        if (rule.allowedSizes.isEmpty()) return sizes
        // Example: candidate sizes ["M", "L"] and allowedSizes ["l", "xl"] give ["l"]. The rule's
        // spelling and order win.
        return rule.allowedSizes.filter { allowed -> sizes.any { it.equals(allowed, ignoreCase = true) } }
    }

    // Комбо можно собрать, если слотов с кандидатами не меньше минимума заполнения
    // и есть хотя бы один размер.
    private fun isBuildable(rule: ComboRuleDto): Boolean {
        // A combo without slots is never buildable, even when minFilledParts is zero.
        if (rule.slots.isEmpty()) return false
        val reachable = rule.slots.count { candidates(it, rule).isNotEmpty() }
        // Example: three slots, two of them with candidates, and minFilledParts 3 give false.
        if (reachable < rule.minFilledParts) return false
        return sizeOptions(rule).isNotEmpty()
    }

    // Базовая цена доставки: цена выбранной зоны, иначе базовая цена точки;
    // вне режима доставки — ноль.
    fun effectiveDeliveryBasePrice(): BigDecimal {
        if (fulfillmentMode != "DELIVERY") return BigDecimal.ZERO
        // The selected zone's price wins even when it is zero. The point's base price is used only
        // when no active zone exists.
        selectedZone?.price?.let { return it }
        return point?.baseDeliveryPrice ?: BigDecimal.ZERO
    }

    // Порог бесплатной доставки: при выбранной зоне — её minOrderPrice, иначе порог
    // бесплатной доставки точки. Возвращает null, если бесплатной доставки не предусмотрено.
    fun freeDeliveryThreshold(): BigDecimal? {
        if (fulfillmentMode != "DELIVERY") return null
        // With a zone selected, its minOrderPrice alone decides. A zone without a positive minimum
        // means no free delivery, even if the point has freeDeliveryAmount.
        selectedZone?.let { zone ->
            return zone.minOrderPrice?.takeIf { it > BigDecimal.ZERO }
        }
        return point?.freeDeliveryAmount?.takeIf { it > BigDecimal.ZERO }
    }

    // Фактическая стоимость доставки с учётом порога бесплатной доставки.
    fun deliveryCost(itemsTotal: BigDecimal): BigDecimal {
        if (fulfillmentMode != "DELIVERY") return BigDecimal.ZERO
        val threshold = freeDeliveryThreshold()
        // Example: threshold 1000 and base price 150 cost 150 at itemsTotal 900 and 0 at exactly
        // 1000, since the check is >=.
        if (threshold != null && itemsTotal >= threshold) return BigDecimal.ZERO
        return effectiveDeliveryBasePrice()
    }

    private suspend fun loadAppConfig() {
        // A JSON null response decodes to a null config. A failed call propagates to the silent()
        // wrapper in init, and remoteConfig stays unchanged.
        remoteConfig = codec.decodeFromJsonElement<AppRemoteConfigDto?>(
            api.call("client/app-config", auth = false),
        )
    }

    /**
     * Picks the cheapest perk the total has not reached yet and reports progress toward it. With
     * no perks it returns null. Example: free delivery at 1000 and a gift at 1500 with itemsTotal
     * 1200 give the gift goal, progress 0.8 and remaining 300.
     */
    fun cartPerkHint(itemsTotal: BigDecimal, includeGifts: Boolean): CartPerkHint? {
        // One perk target: its threshold, the text while the total is below it (given the amount
        // still missing), and the text once it is reached.
        data class Goal(
            val kind: CartPerkHint.Kind,
            val threshold: BigDecimal,
            val unreached: (BigDecimal) -> String,
            val reached: String,
        )

        val goals = mutableListOf<Goal>()

        val deliveryThreshold = freeDeliveryThreshold()
        // A delivery goal appears only when delivery costs something and a positive free-delivery
        // threshold exists. Pickup never gets one.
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
                val giftThreshold = p.threshold ?: continue
                if (giftThreshold <= BigDecimal.ZERO) continue
                val title = p.name.nilIfBlank() ?: "подарок"
                // A missing giftPrice falls back to one, which takes the priced wording. Only an
                // explicit price of zero or less gives the «в подарок» wording.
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
        val next = goals.firstOrNull { g -> itemsTotal < g.threshold }
        if (next == null) {
            val allDelivery = goals.all { g -> g.kind == CartPerkHint.Kind.DELIVERY }
            val allGift = goals.all { g -> g.kind == CartPerkHint.Kind.GIFT }
            return when {
                // The total reached every goal. last() is the goal with the highest threshold, so
                // its text is shown. A mix of delivery and gift goals gets one combined message.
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
        // Progress counts from zero, not from the previous goal. With the delivery goal at 1000
        // passed, 1200 toward a 1500 gift shows 0.8, not 0.4.
        val progress = (itemsTotal.toFloat() /
            next.threshold.toFloat()).coerceIn(0f, 1f)
        // Never negative, because only goals with itemsTotal below their threshold reach here.
        val remaining = (next.threshold - itemsTotal).coerceAtLeast(BigDecimal.ZERO)
        return CartPerkHint(next.kind, next.unreached(remaining), progress)
    }

    private inline fun <reified T> savedList(key: String): List<T> = runCatching {
        codec.decodeFromString<List<T>>(cache.getString(key, "[]")!!)
    }.getOrDefault(emptyList())

    /**
     * User-started work: `submitting` is raised for at least 400 ms, and failures land in `error`
     * through runAction().
     */
    fun action(block: suspend () -> Unit): Job = viewModelScope.launch { runActionWithMinimumLoading { runAction { block() } } }

    // The busy flag stays up for at least a short moment, so a quick answer does not flicker.
    private suspend fun runActionWithMinimumLoading(block: suspend () -> Unit) {
        submitting = true
        val started = System.currentTimeMillis()
        try { block() } finally {
            // Example: a block that took 150 ms waits another 250 ms. One that took 600 ms waits
            // 0.
            delay((400 - (System.currentTimeMillis() - started)).coerceAtLeast(0))
            submitting = false
        }
    }

    /**
     * Background work: failures are dropped, apart from the profile reset in silentBlock().
     */
    fun silent(block: suspend () -> Unit): Job = viewModelScope.launch { silentBlock(block) }

    override fun onCleared() {
        super.onCleared()
        // Registration is wrapped in runCatching and may not have happened, so unregistering is
        // guarded the same way.
        networkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
    }

    private fun startConnectivityMonitor() {
        val manager = connectivityManager ?: return
        // If no network or capability can be read, the device counts as online, so requests are
        // not blocked on a failed check.
        isOnline = runCatching {
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Network events arrive on a binder thread; hop to the main scope before touching state.
            override fun onAvailable(network: Network) {
                viewModelScope.launch { onAvailable(this@Client) }
            }

            // Another network may already be the default when this one drops, so state is checked again.
            override fun onLost(network: Network) {
                viewModelScope.launch { onLost(this@Client, manager) }
            }
        }
        networkCallback = callback
        // Tracks the system default network. If registration throws, only the initial isOnline
        // value remains.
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
        // Orderable items first, each group by name. sections and candidates() sort again for
        // display.
        menu = rawItems.sortedWith(compareByDescending<MenuItemDto> { it.isOrderable }.thenBy { it.name })
        categories = rawCategories.sortedWith(CategoryPriorityDescending)
        banners = rawBanners.filter { it.active }.sortedWith(BannerPriorityDescending)
        // Only offers whose covers() holds are kept, so later reads of offers skip
        // already-excluded ones.
        offers = rawOffers.filter { it.covers() }
        combos = rawCombos.filter { it.active }.sortedWith(ComboRulePriorityDescending)
        val orderableIds = menu.filter { it.isOrderable }.map { it.id }.toSet()
        // Collections keep only orderable item ids in their original order. A collection left
        // without ids is dropped. menuItems is emptied so only the filtered menuItemIds remain.
        collections = rawCollections
            .sortedWith(CollectionPriorityDescending)
            .mapNotNull { collection ->
                val ids = collection.resolvedItemIds.filter { id -> orderableIds.contains(id) }
                if (ids.isEmpty()) null else collection.copy(menuItems = emptyList(), menuItemIds = ids)
            }
        // Bring the cart in line with the refreshed menu.
        reconcileCartWithMenu()
    }

    /**
     * Works on the ids marked by the last reconciliation. A second call with nothing marked leaves
     * the cart as it is.
     */
    fun removeUnavailableCartLines() {
        if (unavailableCartLineIds.isEmpty()) return
        val removed = unavailableCartLineIds
        unavailableCartLineIds = emptySet()
        saveCart(cart.filterNot { it.id in removed })
    }

    // Refreshes cart lines from the current menu and marks lines that can no longer be ordered.
    private fun reconcileCartWithMenu() {
        // An empty menu, for example right after select() cleared it, clears the marks instead of
        // flagging every line.
        if (cart.isEmpty() || menu.isEmpty()) {
            unavailableCartLineIds = emptySet()
            return
        }
        val byId = itemsById
        val unavailable = linkedSetOf<String>()
        var changed = false
        val reconciled = cart.map { line ->
            if (line.isCombo) {
                // Only active combos count. combos already holds only active ones after
                // applyCatalog().
                val combo = combos.firstOrNull { it.id == line.comboRuleId && it.active }
                if (combo == null) {
                    unavailable += line.id
                    return@map line
                }
                var allAvailable = true
                val parts = line.parts.map { part ->
                    val item = byId[part.menuItemId]
                    val size = item?.sizeNamed(line.sizeName)
                    if (item == null || size == null) {
                        allAvailable = false
                        return@map part
                    }
                    val modifiers = part.modifiers.mapNotNull { modifier ->
                        val current = item.availableModifiers.firstOrNull { it.id == modifier.id }
                        // Modifiers no longer offered are dropped silently. The ones kept take the
                        // current name and price.
                        if (current == null) null else modifier.copy(name = current.name, price = current.price)
                    }
                    part.copy(menuItemName = item.name, imageUrl = item.secureImageUrl, baseSizePrice = size.price, modifiers = modifiers)
                }
                if (!allAvailable) {
                    unavailable += line.id
                    return@map line
                }
                // `changed` is set only when the refreshed copy differs, so an unchanged cart is
                // not written again.
                line.copy(name = combo.name, comboPricingStrategy = combo.pricingStrategy, comboFixedPrice = combo.fixedPrice, parts = parts).also { if (it != line) changed = true }
            } else {
                val item = line.menuItemId?.let(byId::get)
                // The size is matched by id first, then by name. If a size's id changed but "L" is
                // still offered, the line is matched by name and gets the new sizeId.
                val size = item?.activeSizes?.firstOrNull { it.id == line.sizeId } ?: item?.sizeNamed(line.sizeName)
                if (item == null || size == null) {
                    unavailable += line.id
                    return@map line
                }
                val modifiers = line.modifiers.mapNotNull { modifier ->
                    val current = item.availableModifiers.firstOrNull { it.id == modifier.id }
                    if (current == null) null else modifier.copy(name = current.name, price = current.price)
                }
                line.copy(name = item.name, imageUrl = item.secureImageUrl, sizeId = size.id, sizeName = size.name, unitBasePrice = size.price, modifiers = modifiers, weeklyDeal = item.weeklyDeal).also { if (it != line) changed = true }
            }
        }
        // Unavailable lines stay in the cart unchanged. The UI decides whether to call
        // removeUnavailableCartLines().
        unavailableCartLineIds = unavailable
        if (changed) saveCart(reconciled)
    }

    fun updateLastPaymentMethod(method: String) {
        lastPaymentMethod = method
        // apply() writes in the background. The in-memory value is already updated for the UI.
        cache.edit().putString("lastPayment", method).apply()
    }

    fun updateLastSkipCall(enabled: Boolean) {
        lastSkipCall = enabled
        cache.edit().putBoolean("lastSkipCall", enabled).apply()
    }

    /**
     * Loads the public points without auth. Elements that fail to decode are dropped, a non-array
     * gives an empty list, and an empty list changes nothing. With silent false, failures go to
     * `error`.
     */
    fun start(silent: Boolean = false) {
        (if (silent) this::silent else this::action) {
            val loaded = (api.call("pos/public", auth = false).takeIf { it !is JsonNull } as? JsonArray)
                ?.mapNotNull { runCatching { codec.decodeFromJsonElement<PublicPointDto>(it) }.getOrNull() }
                ?: emptyList()
            if (loaded.isNotEmpty()) {
                points = loaded
                val savedPoint = loaded.firstOrNull { it.id == pointId }
                    ?: loaded.first()
                if (pointId != null && loaded.any { it.id == pointId }) {
                    // The saved point still exists, so the cart and catalog stay and only the zone
                    // and menu are refreshed.
                    syncZoneForPoint(savedPoint)
                    loadMenu(silent)
                } else {
                    // A new or vanished point is selected without clearing the cart.
                    // reconcileCartWithMenu() then marks lines the new menu lacks.
                    select(savedPoint, clearCartOnChange = false)
                }
            }
        }
    }

    private fun syncZoneForPoint(point: PublicPointDto) {
        val zones = point.deliveryZones.orEmpty().filter { it.active }
        // Reads the cached zone id, not the current state. Example: cached "z2" among active [z1,
        // z2] keeps z2, and cached "z9" becomes z1.
        selectedZoneId = cache.getString("zoneId", null)
            ?.takeIf { saved -> zones.any { it.id == saved } }
            ?: zones.firstOrNull()?.id
        // With no active zones, the id becomes null and the cached key keeps its older value.
        selectedZoneId?.let { cache.edit().putString("zoneId", it).apply() }
    }

    fun select(value: PublicPointDto, clearCartOnChange: Boolean = true) {
        // Only a real change of point clears the catalog and, on request, the cart and promo.
        // Categories and points are not cleared, but sections shows nothing while menu is empty.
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
        // Reloads the menu even for the same point, so this also works as a refresh.
        loadMenu()
        // The profile is fetched with the new posId when signed in.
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
     * Each parameter defaults to the current value, so a caller can change one field. All five are
     * still written to the cache.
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
     * A saved address carries only the street line. The apartment, entrance, floor and intercom
     * are cleared.
     */
    fun applySavedAddress(addr: CustomerAddressDto) = updateAddressFields(
        street = addr.address,
        apt = "",
        ent = "",
        fl = "",
        ic = "",
    )

    fun loadMenu(silent: Boolean = false) {
        // The previous load is cancelled before the null check, so a null pointId still stops an
        // older load.
        menuJob?.cancel()
        val id = segment(pointId ?: return)
        menuJob = viewModelScope.launch {
            loading = true
            loadMenuError = false
            try {
                val loadedMenu = Ref.ObjectRef<List<MenuItemDto>>()
                val loadedCategories = Ref.ObjectRef<List<MenuCategoryDto>>()
                // Items and categories load inside coroutineScope, so a failure of either cancels
                // the other and the whole load falls to the catch below.
                coroutineScope { loadMenuContents(this, id, loadedMenu, loadedCategories) }
                // Extras start from the current values and are loaded independently of each other.
                val loadedBanners = Ref.ObjectRef<List<PromoBannerDto>>().apply { element = banners }
                val loadedCombos = Ref.ObjectRef<List<ComboRuleDto>>().apply { element = combos }
                val loadedCollections = Ref.ObjectRef<List<MenuCollectionDto>>().apply { element = collections }
                val loadedOffers = Ref.ObjectRef<List<MenuPromotionDto>>().apply { element = offers }
                // Extras that fail keep their current value, so a failed combos request does not
                // drop the combos already shown.
                supervisorScope { loadMenuBlock(loadedBanners, loadedCombos, loadedCollections, loadedOffers, id) }
                applyCatalog(loadedMenu.element, loadedCategories.element, loadedBanners.element, loadedOffers.element, loadedCombos.element, loadedCollections.element)
                offlineMenu = false
                loadMenuError = false
                // If the point was cleared meanwhile, no snapshot is written.
                val currentPointId = pointId ?: return@launch
                val snapshot = CatalogSnapshot(
                    currentPointId, points, menu, categories, banners, offers, combos, collections,
                )
                // The snapshot is written off the main thread after the catalog is applied, so it
                // stores the sorted and filtered lists.
                withContext(Dispatchers.IO) { writeCatalogSnapshot(snapshot) }
            } catch (e: CancellationException) {
                // Cancellation comes from a newer loadMenu() or a cleared view model. It must not
                // set loadMenuError or `error`.
                throw e
            } catch (e: Exception) {
                // An error is flagged only when nothing is shown. A cached or earlier menu stays
                // visible without a message.
                loadMenuError = menu.isEmpty()
                if (!silent && menu.isEmpty()) {
                    error = OrderFailure.readableReason(e.localizedMessage) ?: e.localizedMessage
                }
            } finally {
                loading = false
            }
        }
    }

    /**
     * Every cart change goes through here, so state and cache stay in step.
     */
    private fun saveCart(lines: List<CartLine>) {
        cart = lines
        cache.edit().putString("cart", codec.encodeToString(lines)).apply()
    }

    // ── Lookups ───────────────────────────────────────────────────────
    fun quantityOfItem(itemId: String) =
        cart.filter { !it.isCombo && it.menuItemId == itemId }.sumOf { it.quantity }
    /**
     * Lines merge when their fingerprint() matches. Adding one more of an existing line with
     * quantity 2 gives 3, through quantity(), which caps at 20.
     */
    fun add(line: CartLine) {
        val index = cart.indexOfFirst { it.fingerprint() == line.fingerprint() }
        if (index < 0) saveCart(cart + line)
        else quantity(cart[index], cart[index].quantity + line.quantity)
    }

    fun quantity(line: CartLine, count: Int) {
        // Zero or less removes the line. Other counts are capped at 20, so 25 becomes 20.
        val next = if (count <= 0) cart.filterNot { it.id == line.id }
        else cart.map { existing -> if (existing.id == line.id) existing.copy(quantity = count.coerceAtMost(20)) else existing }
        // A removed line also leaves the unavailable set, so the UI warning disappears with it.
        if (count <= 0) unavailableCartLineIds = unavailableCartLineIds - line.id
        saveCart(next)
    }

    fun stepQuickItem(itemId: String, newQty: Int) {
        // Only the first plain line of that item changes. Other sizes or combos with it stay as
        // they are.
        val line = cart.firstOrNull { !it.isCombo && it.menuItemId == itemId } ?: return
        quantity(line, newQty)
    }

    /** One of [item] in its default size, merged into an equal line. */
    fun quickAddItem(item: MenuItemDto) {
        // An item without a defaultSize is not added.
        val size = item.defaultSize ?: return
        add(CartLine(menuItemId = item.id, name = item.name, imageUrl = item.secureImageUrl, weeklyDeal = item.weeklyDeal, sizeId = size.id, sizeName = size.name, unitBasePrice = size.price))
    }

    fun applyPromoCode(code: String) {
        // Locale.ROOT keeps the code the same on every device locale.
        val clean = code.trim().uppercase(Locale.ROOT)
        // Blank input keeps the current code instead of clearing it.
        if (clean.isEmpty()) return
        promoCode = clean
        cache.edit().putString("promo", clean).apply()
    }

    fun clearPromoCode() {
        promoCode = null
        cache.edit().remove("promo").apply()
    }

    fun clearCart() {
        unavailableCartLineIds = emptySet()
        saveCart(emptyList())
    }

    fun proceedToCheckout(promoCode: String?, quote: OrderQuoteResponseDto?, giftSelected: Boolean) {
        pendingPromoCode = promoCode
        pendingQuote = quote
        pendingGiftSelected = giftSelected
        // The coupon is copied at this point, so changing adventCoupon later does not change the
        // checkout.
        checkoutAdventCoupon = adventCoupon
        showsCart = false
        showsCheckout = true
    }

    // ── Repeat order (restores full composition) ──────────────────────
    fun repeatOrder(order: ClientOrderDto): List<String> {
        val menuMap = itemsById
        val unavailable = mutableListOf<String>()
        for (orderItem in order.items) {
            if (orderItem.gift) continue
            if (orderItem.isCombo) {
                val rule = combos.firstOrNull { r -> r.id == orderItem.comboRuleId }
                val sizeName = orderItem.sizeName
                // A combo needs its rule among the current combos and a size name. Without either,
                // the whole combo is reported.
                if (rule == null || sizeName.isNullOrBlank()) { unavailable += orderItem.title; continue }
                val parts = mutableListOf<ComboPartSelection>()
                var ok = true
                var firstSizeId: String? = null
                // Parts are rebuilt in partIndex order. The first part's size id becomes the
                // line's sizeId.
                for (p in orderItem.parts.sortedBy { part -> part.partIndex }) {
                    val item = p.menuItemId?.let { id -> menuMap[id] }
                    val size = item?.sizeNamed(sizeName)
                    if (item == null || size == null) { ok = false; break }
                    if (firstSizeId == null) firstSizeId = size.id
                    parts += ComboPartSelection(
                        slotIndex = p.partIndex,
                        menuItemId = item.id,
                        menuItemName = item.name,
                        imageUrl = item.secureImageUrl,
                        baseSizePrice = size.price,
                        modifiers = resolveModifiers(p.modifiers, item.availableModifiers),
                    )
                }
                // Any part missing from the current menu or in that size fails the whole combo. No
                // partial combo is added.
                if (!ok || parts.size != orderItem.parts.size || firstSizeId == null) {
                    unavailable += orderItem.title; continue
                }
                add(
                    CartLine(
                        isCombo = true,
                        comboRuleId = rule.id,
                        name = rule.name,
                        imageUrl = rule.imageUrl.toSecureResourceUrl(),
                        sizeId = firstSizeId,
                        sizeName = sizeName,
                        parts = parts,
                        quantity = orderItem.quantity,
                        comboPricingStrategy = rule.pricingStrategy,
                        comboFixedPrice = rule.fixedPrice,
                    ),
                )
                continue
            }
            val item = orderItem.menuItemId?.let { id -> menuMap[id] }
            // The size is tried by id, then by name, then the item's default. A removed size can
            // still bring back the item in its default size.
            val size = item?.activeSizes?.firstOrNull { s -> s.id == orderItem.sizeId }
                ?: orderItem.sizeName?.let { name -> item?.sizeNamed(name) }
                ?: item?.defaultSize
            if (item == null || size == null) { unavailable += orderItem.title; continue }
            val lineModifiers = resolveModifiers(orderItem.modifiers, item.availableModifiers)
            add(cartLineFrom(item, size, lineModifiers, orderItem.quantity))
        }
        return unavailable
    }

    /**
     * Modifiers no longer offered are dropped. The ones kept take the current name and price with
     * the ordered quantity.
     */
    private fun resolveModifiers(
        ordered: List<ClientOrderModifierDto>,
        available: List<MenuModifierDto>,
    ): List<SelectedModifier> = ordered.mapNotNull { selected ->
        val modifier = available.firstOrNull { it.id == selected.modifierId } ?: return@mapNotNull null
        SelectedModifier(
            id = modifier.id,
            name = modifier.name,
            price = modifier.price,
            quantity = selected.quantity,
        )
    }

    suspend fun register() {
        // The push token may be null. The call is authenticated only when signed in, so guests
        // register too.
        api.call("client/devices/register", "POST", api.device(
            "pushToken" to prefs.getString("push", null),
            "pushPromoEnabled" to promoEnabled,
        ), auth = api.signedIn)
    }


    /**
     * Throws on failure. The finally block still lowers the refresh flag.
     */
    suspend fun loadProfile() {
        isRefreshingProfile = true
        try {
            val pos = pointId?.let { "?posId=${segment(it)}" }.orEmpty()
            // The profile is assigned before addresses are fetched, so a failed addresses call
            // leaves the new profile beside the old addresses.
            profile = codec.decodeFromJsonElement<CustomerProfileDto?>(api.call("client/profile$pos", auth = true))
            val addressPayload = api.call("client/addresses", auth = true)
            // Addresses that fail to decode are skipped.
            addresses = (addressPayload as? JsonArray).orEmpty().mapNotNull {
                runCatching { codec.decodeFromJsonElement<CustomerAddressDto>(it) }.getOrNull()
            }
        } finally {
            isRefreshingProfile = false
        }
    }

    suspend fun login(path: String, body: JsonObject) {
        // A failed sign-in call reaches the caller, which shows its reason; the state stays
        // unchanged.
        val session = codec.decodeFromJsonElement<AuthSessionPayloadDto>(api.call("client/auth/$path", "POST", body))
        // The revision is bumped before the session is saved, so a refreshOrders() already running
        // discards its results.
        sessionRevision++
        api.save(session)
        profile = session.customer
        session.bonusPin?.let { pin ->
            welcomePin = pin
            cache.edit().putString("welcomePin", pin).apply()
        }
        // Profile, device and order failures are caught separately so they do not abort the
        // login after the session is saved.
        runCatching { loadProfile() }
        runCatching { register() }
        runCatching { refreshOrders(history = true) }
    }

    fun clearProfile(keepOrders: Boolean = false) {
        // Any running refreshOrders() now sees a different revision and writes nothing.
        sessionRevision++
        profile = null
        addresses = emptyList()
        welcomePin = null
        cache.edit().remove("welcomePin").apply()
        if (!keepOrders) {
            // Only active orders that can still be tracked by token are kept.
            val ids = orders.filter { it.isActive && !it.trackingToken.isNullOrBlank() }
            orders.filterNot { it in ids }.forEach { OrderNotifications.cancel(app, it.id) }
            orders = ids
            persistOrders()
        }
    }

    /**
     * Merges server history (when signed in) with local orders, then polls each active order by
     * tracking token. Non-HttpFailure errors and HttpFailure statuses other than those listed
     * propagate and leave orders unchanged.
     */
    suspend fun refreshOrders(history: Boolean) {
        isRefreshingOrders = true
        try {
            val revision = sessionRevision
            val loaded = orders.associateBy { it.id }.toMutableMap()
            val preferredIds = orders.map { it.id }.toSet()
            if (history && api.signedIn) {
                val element = api.call("client/orders/history", auth = true)
                val merged = if (element == JsonNull || element !is JsonArray) emptyList() else element
                    .mapNotNull { runCatching { codec.decodeFromJsonElement<ClientOrderDto>(it) }.getOrNull() }
                // A history entry without a token keeps the token saved locally, so status polling
                // still works for it.
                merged.forEach { loaded[it.id] = it.copy(trackingToken = it.trackingToken ?: loaded[it.id]?.trackingToken) }
            }
            for (order in loaded.values.filter { it.isActive }) {
                val tracking = order.trackingToken ?: continue
                try {
                    val fresh = codec.decodeFromJsonElement<ClientOrderDto>(api.call("client/orders/status/${tracking.segment()}", auth = false))
                    loaded[order.id] = fresh.copy(trackingToken = fresh.trackingToken ?: tracking)
                } catch (failure: HttpFailure) {
                    // These statuses mean the order can no longer be tracked, so it is removed
                    // locally and its notification cancelled.
                    if (failure.status in listOf(401, 404, 410)) { OrderNotifications.cancel(app, order.id); loaded.remove(order.id) } else throw failure
                }
            }
            // A sign-in or sign-out happened during the calls, so the results belong to another
            // session and are discarded.
            if (revision != sessionRevision) return
            // Orders that just finished are included because they were active before, so their
            // notifications can show the final state.
            loaded.values.filter { it.isActive || orders.any { old -> old.id == it.id && old.isActive } }.forEach { OrderNotifications.update(app, it) }
            // Orders already in the list before the refresh but absent from loaded were removed
            // above and stay removed. The result is de-duplicated and sorted newest first.
            orders = (loaded.values.toList() + orders.filter { it.id !in loaded && it.id !in preferredIds }).distinctBy { it.id }.sortedByDescending { it.createdAtMillis }
            persistOrders()
            // As a guest, the first claimable order whose token was not tried yet is claimed once.
            // Its token is recorded before the call, so a failed claim is not retried.
            if (!api.signedIn) orders.firstOrNull { it.canClaimAccount == true && it.trackingToken?.let(attemptedClaims::contains) == false }?.trackingToken?.let {
                attemptedClaims += it
                // A failed claim is ignored; the order list is already updated.
                runCatching { accountOrdersClaim(this, it) }
            }
        } finally {
            isRefreshingOrders = false
        }
    }

    private fun persistOrders() {
        // Writes the full list with an explicit serializer.
        cache.edit().putString("orders", codec.encodeToString(ListSerializer(ClientOrderDto.serializer()), orders)).apply()
    }

    internal suspend fun place(body: CreateClientOrderBodyDto): ClientOrderDto {
        // The body with an empty key is the retry identity. Two submits of the same order then
        // compare equal whatever key they carried.
        val clean = body.copy(idempotencyKey = "")
        val payloadHash = codec.encodeToString(CreateClientOrderBodyDto.serializer(), clean)
        // A retry of the same order body reuses the stored idempotency key.
        val cachedKey = cache.getString("pendingKey", null)
        val sameBody = cachedKey != null && cache.getString("pendingBody", null) == payloadHash
        // Example: a crash after sending, then the same cart sent again, reuses the stored key, so
        // the server can recognise the repeat.
        val key = if (sameBody) cachedKey!! else UUID.randomUUID().toString()
        // An unanswered earlier order whose app-only offer differs is not replaced silently: the
        // guest decides whether to repeat that order (recoverPendingMobileOrder) under its key.
        val previous = if (sameBody || cachedKey == null) null else cache.getString("pendingBody", null)?.let { runCatching { codec.decodeFromString(CreateClientOrderBodyDto.serializer(), it) }.getOrNull() }
        // The check by requiresExplicitMobileAcquisitionRetry() decides. When it reports true, the
        // stored key and body go to the caller inside PendingMobileAcquisition instead of being
        // overwritten.
        if (previous != null && requiresExplicitMobileAcquisitionRetry(previous, clean)) throw PendingMobileAcquisition(profile?.id.orEmpty(), cachedKey!!, cache.getString("pendingBody", null)!!, previous)
        // commit() is synchronous and checked, so the key is stored before the request goes out. A
        // failed write stops the order.
        check(cache.edit().putString("pendingKey", key).putString("pendingBody", payloadHash).commit()) { "Не удалось сохранить заказ" }
        val payload = codec.encodeToJsonElement(CreateClientOrderBodyDto.serializer(), body.copy(idempotencyKey = key))
        val response = api.callEnvelope("client/orders", "POST", payload, api.signedIn)
        // A response that reports IDEMPOTENCY_CONFLICT but carries data is treated as success, and
        // that data is decoded as the order.
        val idempotent = response.description?.contains("IDEMPOTENCY_CONFLICT", ignoreCase = true) == true
        if (!(response.isSuccess || idempotent) || response.data == JsonNull) throw IllegalStateException(OrderFailure.readableReason(response.description) ?: OrderFailure.promoReason(response.description) ?: "Не удалось оформить заказ. Проверьте данные и попробуйте ещё раз.")
        val dto = codec.decodeFromJsonElement(ClientOrderDto.serializer(), response.data)
        orders = listOf(dto) + orders.filterNot { it.id == dto.id }
        // commit() writes the new order, the guest's name and phone, and removes the cart, promo
        // and pending key in one step, so a later place() starts with a fresh key.
        cache.edit().putString("guestName", body.customerName).putString("guestPhone", PhoneFormat.extractTenDigits(body.customerPhone)).putString("orders", codec.encodeToString(ListSerializer(ClientOrderDto.serializer()), orders)).remove("cart").remove("promo").remove("pendingKey").remove("pendingBody").commit()
        saveCart(emptyList())
        promoCode = null
        acceptedOrder = dto
        OrderNotifications.update(app, dto)
        return dto
    }

    /** Sends the earlier unanswered order again under its own key, so at most one order stands. */
    internal suspend fun recoverPendingMobileOrder(pending: PendingMobileAcquisition): ClientOrderDto {
        // Proceeds only while the stored key is still this pending order's key. Otherwise that
        // order was already settled.
        check(cache.getString("pendingKey", null) == pending.key) { "Прежний заказ уже обработан." }
        // pending.order decodes from the stored body, so place() finds the same body and reuses
        // the stored key when the re-encoded body matches the stored one.
        return place(pending.order)
    }

    /** Блюда точки [id]; нечитаемые элементы пропускаются, ответ не-массив даёт пустой список. */
    internal suspend fun loadMenuItems(id: String): List<MenuItemDto> =
        api.call("client/menu/items?posId=$id", auth = false)
            .takeIf { it !is JsonNull }?.let { json ->
                (json as? JsonArray)?.mapNotNull {
                    runCatching { codec.decodeFromJsonElement<MenuItemDto>(it) }.getOrNull()
                }
            } ?: emptyList()

    /** Загружает активные категории меню; элементы, которые не удалось разобрать, пропускаются. */
    suspend fun loadMenuCategories(): List<MenuCategoryDto> {
        // A failed call propagates and fails the menu load in loadMenu().
        val raw = api.call("menu/active-categories", auth = false)
        if (raw == JsonNull || raw !is JsonArray) return emptyList()
        return raw.mapNotNull { el ->
            runCatching { codec.decodeFromJsonElement(MenuCategoryDto.serializer(), el) }.getOrNull()
        }
    }

    suspend fun loadMenuContents(
        scope: CoroutineScope,
        id: String,
        loadedItems: Ref.ObjectRef<List<MenuItemDto>>,
        loadedCategories: Ref.ObjectRef<List<MenuCategoryDto>>,
    ) {
        // Runs in the given scope, which loadMenu() creates with coroutineScope, so one failed
        // request cancels the other.
        with(scope) {
            // Both requests start before either await, so they overlap; if the items request fails,
            // the categories are never assigned.
            val items = async { loadMenuItems(id) }
            val categories = async { loadMenuCategories() }
            loadedItems.element = items.await()
            loadedCategories.element = categories.await()
        }
    }

    suspend fun loadMenuBanners(loadedBanners: Ref.ObjectRef<List<PromoBannerDto>>) {
        fun parse(raw: JsonElement): List<PromoBannerDto> {
            if (raw == JsonNull || raw !is JsonArray) return emptyList()
            return raw.mapNotNull { el ->
                runCatching { codec.decodeFromJsonElement(PromoBannerDto.serializer(), el) }.getOrNull()
            }
        }

        // Any failure of "banner/upcoming", including a decode problem, falls back to the full
        // banner list. A failure of that fallback propagates to loadMenuBlock().
        loadedBanners.element = try {
            parse(api.call("banner/upcoming", auth = false))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Откат на полный список баннеров
            parse(api.call("banner", auth = false))
        }
    }

    suspend fun loadMenuCombos(loadedCombos: Ref.ObjectRef<List<ComboRuleDto>>) {
        // A failed call propagates. loadMenuBlock() catches it, so the holder keeps the combos
        // loaded before.
        val raw = api.call("menu/combo-rules", auth = false)
        loadedCombos.element = when (raw) {
            is JsonArray ->
                raw.mapNotNull { el ->
                    runCatching { codec.decodeFromJsonElement(ComboRuleDto.serializer(), el) }.getOrNull()
                }
            is JsonNull -> emptyList()
            else -> emptyList()
        }
    }

    suspend fun loadMenuCollections(loadedCollections: Ref.ObjectRef<List<MenuCollectionDto>>) {
        // Same failure handling as loadMenuCombos(): the holder keeps the earlier collections.
        val raw = api.call("menu/collections", auth = false)
        loadedCollections.element = when (raw) {
            is JsonArray ->
                raw.mapNotNull { el ->
                    runCatching { codec.decodeFromJsonElement(MenuCollectionDto.serializer(), el) }.getOrNull()
                }
            is JsonNull -> emptyList()
            else -> emptyList()
        }
    }

    /**
     * Загрузить меню-блок (баннеры, комбо, подборки, акции). Каждый запрос независим —
     * сбой одного не должен ронять остальные.
     */
    suspend fun CoroutineScope.loadMenuBlock(
        loadedBanners: Ref.ObjectRef<List<PromoBannerDto>>,
        loadedCombos: Ref.ObjectRef<List<ComboRuleDto>>,
        loadedCollections: Ref.ObjectRef<List<MenuCollectionDto>>,
        loadedOffers: Ref.ObjectRef<List<MenuPromotionDto>>,
        id: String,
    ) {
        // The four tasks are launched as children and run at the same time. runCatching keeps one
        // failure from touching the rest, and joinAll waits for all before applyCatalog() reads
        // the holders.
        listOf<suspend () -> Unit>(
            { loadMenuBanners(loadedBanners) },
            { loadMenuCombos(loadedCombos) },
            { loadMenuCollections(loadedCollections) },
            {
                val element = api.call("client/promotions?posId=$id", auth = false)
                // Нечитаемые элементы пропускаются, остальные акции остаются.
                loadedOffers.element = if (element != JsonNull && element is JsonArray) {
                    element.mapNotNull {
                        runCatching { codec.decodeFromJsonElement(MenuPromotionDto.serializer(), it) }.getOrNull()
                    }
                } else {
                    emptyList()
                }
            },
        ).map { task -> launch { runCatching { task() } } }.joinAll()
    }

    /**
     * Каталог прошлого сеанса из [Client.cacheFile]; null, если файл не удалось прочитать или разобрать.
     */
    internal suspend fun readCachedSnapshot(): CatalogSnapshot? = runCatching {
        // A missing file makes readFully throw, so a first start gets null here.
        codec.decodeFromString<CatalogSnapshot>(cacheFile.readFully().decodeToString())
    }.getOrNull()

    private fun writeCatalogSnapshot(snapshot: CatalogSnapshot) {
        // Encoded in UTF-8 to match the decodeToString in readCachedSnapshot().
        val bytes = codec.encodeToString(CatalogSnapshot.serializer(), snapshot).toByteArray(Charsets.UTF_8)
        // AtomicFile writes to a side file. finishWrite swaps it in, and failWrite discards it, so
        // a reader never sees a half-written catalog.
        val stream = cacheFile.startWrite()
        try {
            stream.write(bytes)
            cacheFile.finishWrite(stream)
        } catch (e: IOException) {
            // Only an IOException is caught here. The old snapshot stays in place.
            cacheFile.failWrite(stream)
        }
    }

    /**
     * Общий обвязчик действий: глотает [Exception] и кладёт читаемое сообщение в [Client.error].
     * Если сессия потеряна, а профиль ещё есть, профиль сбрасывается.
     */
    private suspend inline fun runAction(crossinline block: suspend () -> Unit) {
        try { block() }
        catch (c: CancellationException) { throw c }   // отмену не показываем ошибкой
        catch (e: Exception) {
            // clearProfile(true) keeps the order list, so local orders survive a lost session.
            if (!api.signedIn && profile != null) clearProfile(true)
            // A readable reason from OrderFailure comes first, then the raw message, then a
            // generic text when the exception has no message.
            error = OrderFailure.readableReason(e.localizedMessage) ?: e.localizedMessage ?: "Не удалось связаться с сервером"
        }
    }

    private suspend fun CoroutineScope.silentBlock(block: suspend () -> Unit) {
        try { block() } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Фоновое обновление: сбой молча. Если сессия больше не действительна,
            // а профиль остался — возвращаем гостя.
            if (!api.signedIn && profile != null) clearProfile(true)
        }
    }

    /** Прогон действия через Client.action. */
    val actionRunner: (suspend () -> Unit) -> Job get() = ::action

    /** Фоновый прогон без показа ошибок. */
    private val silentRunner: (suspend () -> Unit) -> Job get() = ::silent
}
