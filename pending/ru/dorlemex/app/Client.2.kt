package ru.dorlemex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

/**
 * Each screen field pairs a Compose state with a delegated property, so reads during composition
 * subscribe to changes and assignments trigger recomposition.
 */
class Client internal constructor(application: Application) : AndroidViewModel(application) {
    private val categoriesState = mutableStateOf(emptyList<MenuCategoryDto>())
    var categories by categoriesState
    private val bannersState = mutableStateOf(emptyList<PromoBannerDto>())
    var banners by bannersState
    private val offersState = mutableStateOf(emptyList<MenuPromotionDto>())
    var offers by offersState
    private val combosState = mutableStateOf(emptyList<ComboRuleDto>())
    var combos by combosState
    private val collectionsState = mutableStateOf(emptyList<MenuCollectionDto>())
    var collections by collectionsState
    private val cartState = mutableStateOf(emptyList<CartLine>())
    var cart: List<CartLine>
        get() = cartState.value
        /**
         * Only this class can replace the cart. Observers are notified only when a new list is
         * assigned, because the exposed List cannot be changed in place.
         */
        private set(value) {
            cartState.value = value
        }
    /**
     * The backing state is declared further down. The getter reads it only when accessed, so the
     * declaration order does not matter here.
     */
    var unavailableCartLineIds: Set<String>
        get() = unavailableCartLineIdsState.value
        private set(value) {
            unavailableCartLineIdsState.value = value
        }
    private val profileState = mutableStateOf<CustomerProfileDto?>(null)
    var profile by profileState
    private val addressesState = mutableStateOf(emptyList<CustomerAddressDto>())
    var addresses by addressesState
    private val ordersState = mutableStateOf(emptyList<ClientOrderDto>())
    var orders by ordersState
    private val promoEnabledState = mutableStateOf(true)
    var promoEnabled by promoEnabledState
    /**
     * Loading starts as true, so the loading state shows before the first load finishes.
     */
    private val loadingState = mutableStateOf(true)
    var loading by loadingState
    private val loadMenuErrorState = mutableStateOf(false)
    var loadMenuError by loadMenuErrorState
    private val isRefreshingOrdersState = mutableStateOf(false)
    var isRefreshingOrders by isRefreshingOrdersState
    private val isRefreshingProfileState = mutableStateOf(false)
    var isRefreshingProfile by isRefreshingProfileState
    private val errorState = mutableStateOf<String?>(null)
    var error by errorState
    private val welcomePinState = mutableStateOf<String?>(null)
    var welcomePin by welcomePinState
    private val tabState = mutableIntStateOf(0)
    var tab by tabState
    private val submittingState = mutableStateOf(false)
    var submitting by submittingState
    private val focusedOrderIdState = mutableStateOf<String?>(null)
    var focusedOrderId by focusedOrderIdState
    private val activeProposalOrderIdState = mutableStateOf<String?>(null)
    var activeProposalOrderId by activeProposalOrderIdState
    private val activeFeedbackOrderIdState = mutableStateOf<String?>(null)
    var activeFeedbackOrderId by activeFeedbackOrderIdState
    private val promotedItemState = mutableStateOf<String?>(null)
    var promotedItem by promotedItemState
    private val acceptedOrderState = mutableStateOf<ClientOrderDto?>(null)
    var acceptedOrder by acceptedOrderState
    private val showsCartState = mutableStateOf(false)
    var showsCart by showsCartState
    private val showsCheckoutState = mutableStateOf(false)
    var showsCheckout by showsCheckoutState
    private val showsLoginState = mutableStateOf(false)
    var showsLogin by showsLoginState
    private val showsPointPickerState = mutableStateOf(false)
    var showsPointPicker by showsPointPickerState
    private val pendingPromoCodeState = mutableStateOf<String?>(null)
    var pendingPromoCode by pendingPromoCodeState
    private val pendingQuoteState = mutableStateOf<OrderQuoteResponseDto?>(null)
    var pendingQuote by pendingQuoteState
    private val pendingGiftSelectedState = mutableStateOf(false)
    var pendingGiftSelected by pendingGiftSelectedState
    private val isAppForegroundState = mutableStateOf(true)
    var isAppForeground by isAppForegroundState
    private val offlineMenuState = mutableStateOf(false)
    var offlineMenu by offlineMenuState
    private val isOnlineState = mutableStateOf(true)
    var isOnline by isOnlineState
    private val openComboShortcutState = mutableStateOf(false)
    var openComboShortcut by openComboShortcutState
    private val lastPaymentMethodState = mutableStateOf("courier_cash")
    var lastPaymentMethod by lastPaymentMethodState
    private val lastSkipCallState = mutableStateOf(false)
    var lastSkipCall by lastSkipCallState
    private val remoteConfigState = mutableStateOf<AppRemoteConfigDto?>(null)
    var remoteConfig by remoteConfigState
    private val updateBannerDismissedState = mutableStateOf(false)
    var updateBannerDismissed by updateBannerDismissedState

    private val unavailableCartLineIdsState = mutableStateOf<Set<String>>(emptySet())

    /// Активные зоны доставки текущей точки.
    val activeZones: List<DeliveryZoneDto>
        get() = point?.deliveryZones.orEmpty().filter { it.active }
    /**
     * If selectedZoneId matches no active zone, or is null, this falls back to the first active
     * zone. It is null only when the point has no active zones.
     */
    val selectedZone: DeliveryZoneDto? get() = activeZones.firstOrNull { it.id == selectedZoneId } ?: activeZones.firstOrNull()
    /// «Город · Адрес» точки; если есть только одно из них — оно, иначе название точки.
    /// Пока точка не выбрана — приглашение выбрать пиццерию.
    val headerSubtitle: String
        get() {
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
    /**
     * Each part is trimmed, and blank parts are dropped. For example, street "S", apartment "12"
     * and floor "3" give "S, кв. 12, этаж 3". All blank gives "".
     */
    val formattedFullAddress: String
        get() = buildList {
            deliveryStreet.trim().takeIf { it.isNotEmpty() }?.let(this::add)
            apartment.trim().takeIf { it.isNotEmpty() }?.let { add("кв. $it") }
            entrance.trim().takeIf { it.isNotEmpty() }?.let { add("подъезд $it") }
            floor.trim().takeIf { it.isNotEmpty() }?.let { add("этаж $it") }
            intercom.trim().takeIf { it.isNotEmpty() }?.let { add("домофон $it") }
        }.joinToString(", ")
    /**
     * Non-orderable items are excluded. If two items share an id, associateBy keeps the last one.
     */
    val itemsById: Map<String, MenuItemDto> get() = menu.filter { it.isOrderable }.associateBy { it.id }
    /// Комбо, которые прямо сейчас можно собрать: активные и проходящие [isBuildable].
    val buildableCombos: List<ComboRuleDto> get() = combos.filter { it.active && isBuildable(it) }.sortedByDescending { it.priority }
    /**
     * This is recomputed on every read from menu, categories and combos, with no caching.
     */
    val sections: List<MenuSectionUi> get() {
        val orderable = menu.filter { it.isOrderable }
        // Within a category, items with promotionOld come first, then the rest in ascending
        // moderationSort order.
        val grouped = orderable.groupBy { it.categoryId }.mapValues { it.value.sortedWith(compareByDescending<MenuItemDto> { i -> i.promotionOld != null }.thenBy { it.moderationSort }) }
        val sortedCats = categories.sortedByDescending { it.priority }
        // Категории показываем только если в них есть позиции — пустые из меню исчезают
        val nonEmptyCatIds = sortedCats.map { it.id }.filter { grouped[it]?.isNotEmpty() == true }.toSet()
        // Комбо попадает в непустую категорию, на которую ссылается любой из его слотов. Если комбо покрывает
        // несколько категорий — берём первую по порядку меню; если не пересекается ни с одной — отдельная секция «Комбо».
        val combosByCategory = LinkedHashMap<String, MutableList<ComboRuleDto>>()
        val orphanCombos = mutableListOf<ComboRuleDto>()
        for (combo in buildableCombos) {
            val referenced = combo.slots.flatMap { it.categoryIds }.toSet()
            // Picking the first matching category in menu order puts each combo in exactly one
            // section.
            val target = sortedCats.firstOrNull { it.id in nonEmptyCatIds && it.id in referenced }
            if (target != null) combosByCategory.getOrPut(target.id) { mutableListOf() }.add(combo) else orphanCombos.add(combo)
        }
        val result = mutableListOf<MenuSectionUi>()
        // The standalone combo section always comes before every category section and carries no
        // items.
        if (orphanCombos.isNotEmpty()) result.add(MenuSectionUi(id = "section-combos", title = "Комбо", items = emptyList(), combos = orphanCombos))
        sortedCats.forEach { category ->
            if (category.id in nonEmptyCatIds) {
                // Combos are shown in the same section as the category's items, so a category
                // section exists only when it has orderable items.
                result.add(MenuSectionUi(id = category.id, title = category.name, description = category.description, items = grouped[category.id].orEmpty(), combos = combosByCategory[category.id].orEmpty()))
            }
        }
        return result
    }
}
