package ru.dorlemex.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

// This file shows part of the class Client. This part holds the menu loading flow,
// the cart edits and the repeat-order logic. Members used here but declared elsewhere in the class:
//   val points: List<PublicPointDto>
//   val pointId: String?
//   val menu: List<MenuItemDto>
//   val categories: List<MenuCategoryDto>
//   val banners: List<PromoBannerDto>
//   val offers: List<MenuPromotionDto>
//   val combos: List<ComboRuleDto>
//   val collections: List<MenuCollectionDto>
//   var cart: List<CartLine> (private set)
//   var loading: Boolean
//   var loadMenuError: Boolean
//   var error: String?
//   var showsCart: Boolean
//   var showsCheckout: Boolean
//   var pendingPromoCode: String?
//   var pendingQuote: OrderQuoteResponseDto?
//   var pendingGiftSelected: Boolean
//   var offlineMenu: Boolean
//   var unavailableCartLineIds: Set<String> (private set)
//   val itemsById: Map<String, MenuItemDto>
//   private fun resolveModifiers(list: List<ClientOrderModifierDto>, available: List<MenuModifierDto>): List<SelectedModifier>
//   applyCatalog
class Client(application: Application) : AndroidViewModel(application) {
    private val cache = application.getSharedPreferences("papapizza", Context.MODE_PRIVATE)

    private var menuJob: Job? = null

    fun loadMenu(silent: Boolean) {
        // Cancels the previous load so an older response cannot overwrite the catalog of a newly
        // chosen point.
        menuJob?.cancel()
        // Without a point there is nothing to load; the previous job is still cancelled.
        val id = segment(pointId ?: return)
        menuJob = viewModelScope.launch {
            loading = true
            loadMenuError = false
            try {
                var loadedMenu: List<MenuItemDto>? = null
                var loadedCategories: List<MenuCategoryDto>? = null
                // Menu and categories are required: if either request fails, the other is
                // cancelled and the whole load goes to the catch below.
                coroutineScope {
                    val menuRequest = async { api.menu(id) }
                    val categoriesRequest = async { api.categories(id) }
                    loadedMenu = menuRequest.await()
                    loadedCategories = categoriesRequest.await()
                }
                // Extras start from the current values and are loaded independently of each other.
                var loadedBanners = banners
                var loadedCombos = combos
                var loadedCollections = collections
                var loadedOffers = offers
                // Each extra keeps its previous value when its request fails, and the scope waits
                // for all four before the catalog is applied.
                supervisorScope {
                    launch { runCatching { api.banners(id) }.onSuccess { loadedBanners = it } }
                    launch { runCatching { api.combos(id) }.onSuccess { loadedCombos = it } }
                    launch { runCatching { api.collections(id) }.onSuccess { loadedCollections = it } }
                    launch { runCatching { api.offers(id) }.onSuccess { loadedOffers = it } }
                }
                applyCatalog(loadedMenu, loadedCategories, loadedBanners, loadedOffers, loadedCombos, loadedCollections)
                offlineMenu = false
                loadMenuError = false
                // The point can be cleared while loading; then the catalog is applied but not
                // cached.
                val currentPointId = pointId ?: return@launch
                // Built from the properties rather than the loaded locals, so the cache holds what
                // applyCatalog actually kept.
                val snapshot = CatalogSnapshot(
                    currentPointId, points, menu, categories, banners, offers, combos, collections,
                )
                withContext(Dispatchers.IO) {
                    cache.edit().putString("catalog", codec.encodeToString(snapshot)).apply()
                }
            } catch (e: CancellationException) {
                // Rethrown so a load cancelled by a newer call is not reported as a failure.
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the menu already shown; the error flag and message appear
                // only when there is nothing to show.
                loadMenuError = menu.isEmpty()
                if (!silent && menu.isEmpty()) {
                    error = OrderFailure.readableReason(e.localizedMessage) ?: e.localizedMessage
                }
            } finally {
                loading = false
            }
        }
    }

    private fun saveCart(lines: List<CartLine>) {
        cart = lines
        // Every cart change is persisted, so the cart survives restarts.
        cache.edit().putString("cart", codec.encodeToString(lines)).apply()
    }

    // ── Lookups ───────────────────────────────────────────────────────
    fun quantityOfItem(itemId: String) =
        cart.filter { !it.isCombo && it.menuItemId == itemId }.sumOf { it.quantity }
    fun add(line: CartLine) {
        // Lines with the same fingerprint merge into one line, and the summed quantity still goes
        // through the cap in quantity.
        val index = cart.indexOfFirst { it.fingerprint() == line.fingerprint() }
        if (index < 0) saveCart(cart + line)
        else quantity(cart[index], cart[index].quantity + line.quantity)
    }

    fun quantity(line: CartLine, count: Int) {
        // Zero or less removes the line. Otherwise the quantity is capped at 20, so 15 + 8 gives
        // 20.
        val next = if (count <= 0) cart.filterNot { it.id == line.id }
        else cart.map { existing -> if (existing.id == line.id) existing.copy(quantity = count.coerceAtMost(20)) else existing }
        // A removed line must not stay in the unavailable set.
        if (count <= 0) unavailableCartLineIds = unavailableCartLineIds - line.id
        saveCart(next)
    }

    fun stepQuickItem(itemId: String, newQty: Int) {
        // Only the first plain line of the item changes; other lines of the same item with another
        // size or other modifiers stay as they are.
        val line = cart.firstOrNull { !it.isCombo && it.menuItemId == itemId } ?: return
        quantity(line, newQty)
    }

    fun clearCart() {
        unavailableCartLineIds = emptySet()
        saveCart(emptyList())
    }

    fun proceedToCheckout(promoCode: String?, quote: OrderQuoteResponseDto?, giftSelected: Boolean) {
        pendingPromoCode = promoCode
        pendingQuote = quote
        pendingGiftSelected = giftSelected
        showsCart = false
        showsCheckout = true
    }

    // ── Repeat order (restores full composition) ──────────────────────
    fun repeatOrder(order: ClientOrderDto): List<String> {
        val menuMap = itemsById
        val unavailable = mutableListOf<String>()
        for (it in order.items) {
            // Gift lines are not re-added to the cart.
            if (it.gift) continue
            if (it.isCombo) {
                val rule = combos.firstOrNull { r -> r.id == it.comboRuleId }
                val sizeName = it.sizeName
                if (rule == null || sizeName.isNullOrBlank()) { unavailable += it.title; continue }
                val parts = mutableListOf<ComboPartSelection>()
                var ok = true
                var firstSizeId: String? = null
                // Parts are taken in partIndex order, so the first part's size becomes the line's
                // sizeId.
                for (p in it.parts.sortedBy { part -> part.partIndex }) {
                    val item = p.menuItemId?.let { id -> menuMap[id] }
                    val size = item?.sizeNamed(sizeName)
                    if (item == null || size == null) { ok = false; break }
                    if (firstSizeId == null) firstSizeId = size.id
                    parts += ComboPartSelection(
                        partIndex = p.partIndex,
                        menuItemId = item.id,
                        title = item.name,
                        imageUrl = item.secureImageUrl,
                        price = size.price,
                        modifiers = resolveModifiers(p.modifiers, item.availableModifiers),
                    )
                }
                // A combo is restored whole or not at all; one missing part marks it unavailable.
                if (!ok || parts.size != it.parts.size || firstSizeId == null) {
                    unavailable += it.title; continue
                }
                add(
                    CartLine(
                        isCombo = true,
                        comboRuleId = rule.id,
                        title = rule.name,
                        imageUrl = rule.imageUrl.toSecureResourceUrl(),
                        sizeId = firstSizeId,
                        sizeName = sizeName,
                        comboParts = parts,
                        quantity = it.quantity,
                        comboPricingStrategy = rule.pricingStrategy,
                        comboFixedPrice = rule.fixedPrice,
                    ),
                )
                continue
            }
            val item = it.menuItemId?.let { id -> menuMap[id] }
            // Size is matched by id first, then by name, then falls back to the item's default.
            val size = item?.activeSizes?.firstOrNull { s -> s.id == it.sizeId }
                ?: it.sizeName?.let { name -> item?.sizeNamed(name) }
                ?: item?.defaultSize
            if (item == null || size == null) { unavailable += it.title; continue }
            val lineModifiers = resolveModifiers(it.modifiers, item.availableModifiers)
            add(
                CartLine(
                    menuItemId = item.id,
                    title = item.name,
                    imageUrl = item.secureImageUrl,
                    weeklyDeal = item.weeklyDeal,
                    sizeId = size.id,
                    sizeName = size.name,
                    price = size.price,
                    modifiers = lineModifiers,
                    quantity = it.quantity,
                ),
            )
        }
        // Titles of lines that could not be restored; restored lines have already merged into the
        // cart.
        return unavailable
    }
}
