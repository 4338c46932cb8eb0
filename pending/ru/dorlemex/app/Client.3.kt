package ru.dorlemex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.math.BigDecimal

class Client(application: Application, private val api: Api) : AndroidViewModel(application) {

    /**
     * The first tag seen for each id is kept, and ties on sortOrder are ordered by name.
     */
    val availableTags: List<MenuTagDto>
        get() = sections
            .flatMap { it.items }
            .flatMap { it.tags }
            .distinctBy { it.id }
            .sortedWith(compareBy<MenuTagDto> { it.sortOrder }.thenBy { it.name })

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
    val privacyUrl: String get() = remoteConfig?.privacyPolicyUrl.nilIfBlank() ?: "https://pizzeria.example/privacy"
    val supportUrl: String? get() = remoteConfig?.supportUrl.nilIfBlank()
    // true, если версия приложения ниже минимальной версии Android из удалённой конфигурации.
    val requiresForceUpdate: Boolean get() {
        // A blank or missing version means no update prompt.
        val minVersion = remoteConfig?.minAndroidVersion.nilIfBlank() ?: return false
        return SemVer.compare(api.appVersion, minVersion) < 0
    }
    // true, если обязательного обновления нет, но доступна более новая версия.
    val hasSoftUpdate: Boolean get() {
        // Force update takes precedence, so both flags are never true together.
        if (requiresForceUpdate) return false
        val latest = remoteConfig?.latestAndroidVersion.nilIfBlank() ?: return false
        return SemVer.compare(api.appVersion, latest) < 0
    }

    // Последний завершённый заказ, в котором есть хотя бы одна обычная позиция из текущего меню.
    val lastRepeatableOrder: ClientOrderDto?
        get() {
            // itemsById is read once per call, not once per lookup.
            val itemsById = itemsById
            return pastOrders.firstOrNull { order ->
                order.status == OrderStatus.COMPLETED &&
                    order.items.any { !it.gift && !it.isCombo && it.menuItemId != null && itemsById[it.menuItemId] != null }
            }
        }

    fun recentOrderedItems(limit: Int = 5): List<MenuItemDto> {
        val itemsById = itemsById
        val seen = mutableSetOf<String>()
        val result = mutableListOf<MenuItemDto>()
        pastOrders.filter { it.status == OrderStatus.COMPLETED }.forEach { order ->
            order.items.filter { !it.gift && !it.isCombo && it.menuItemId != null }.forEach { item ->
                val id = item.menuItemId ?: return@forEach
                val entity = itemsById[id] ?: return@forEach
                if (seen.add(id)) result.add(entity)
                // This returns from the whole function, because forEach is inline.
                if (result.size >= limit) return result
            }
        }
        return result
    }

    // Скидочные промо на конкретную позицию меню, действующие сейчас, с блюдом из каталога.
    fun dishPromotions(): List<MenuPromotionDto> {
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
        return col.resolvedItemIds.mapNotNull { itemsById[it] }
    }

    // Фильтр по тегам: позиция остаётся, если у неё есть все отмеченные теги.
    // Раздел без подходящих позиций не показываем совсем.
    fun sectionsWithTags(tagIds: Set<String>): List<MenuSectionUi> =
        sections.mapNotNull { section ->
            val items = section.items.filter { dish -> tagIds.all { it in dish.tags.map { t -> t.id }.toSet() } }
            // An empty tagIds keeps every item, because all() on an empty set is true.
            if (items.isEmpty()) null else section.copy(items = items, tags = emptyList())
        }

    // Кандидаты на слот: доступные к заказу позиции, не исключённые слотом, из его категорий
    // и с размером, разрешённым правилом. Результат отсортирован и без повторов.
    fun candidates(slot: ComboSlotDto, rule: ComboRuleDto): List<MenuItemDto> {
        val excluded = slot.excludedMenuItemIds.toSet()
        // When ids repeat, distinctBy after sorting keeps the entry with the highest sortOrder.
        // Empty categoryIds or allowedSizes means no restriction.
        return menu
            .filter { it.isOrderable && excluded.contains(it.id).not() }
            .filter { slot.categoryIds.isEmpty() || slot.categoryIds.contains(it.categoryId) }
            .filter { rule.allowedSizes.isEmpty() || it.activeSizes.any { size -> rule.allowedSizes.any { allowed -> allowed.equals(size.name, ignoreCase = true) } } }
            .sortedWith(compareByDescending<MenuItemDto> { it.sortOrder }.thenBy { it.name })
            .distinctBy { it.id }
    }

    // Размеры для сборки комбо — по кандидатам первого слота; если правило ограничивает
    // размеры, остаются только разрешённые, в порядке правила.
    fun sizeOptions(rule: ComboRuleDto): List<String> {
        val rep = rule.orderedSlots.firstOrNull() ?: return emptyList()
        val sizes = mutableListOf<String>()
        for (item in candidates(rep, rule)) {
            for (size in item.activeSizes) {
                // Duplicates are dropped ignoring case, and the first spelling seen is kept.
                if (sizes.none { it.equals(size.name, ignoreCase = true) }) sizes.add(size.name)
            }
        }
        if (rule.allowedSizes.isEmpty()) return sizes
        // The result uses the rule's spelling and order. Found ["Large", "medium"] with allowed
        // ["MEDIUM", "small"] gives ["MEDIUM"].
        return rule.allowedSizes.filter { allowed -> sizes.any { it.equals(allowed, ignoreCase = true) } }
    }

    // Комбо можно собрать, если слотов с кандидатами не меньше минимума заполнения
    // и есть хотя бы один размер.
    private fun isBuildable(rule: ComboRuleDto): Boolean {
        // Without slots the rule is never buildable, even if minFilledParts is zero.
        if (rule.slots.isEmpty()) return false
        // With 3 slots, 2 of them with candidates, and minFilledParts 3, the combo is not
        // buildable.
        val reachable = rule.slots.count { candidates(it, rule).isNotEmpty() }
        if (reachable < rule.minFilledParts) return false
        return sizeOptions(rule).isNotEmpty()
    }

    // Базовая цена доставки: цена выбранной зоны, иначе базовая цена точки;
    // вне режима доставки — ноль.
    fun effectiveDeliveryBasePrice(): BigDecimal {
        if (fulfillmentMode != "DELIVERY") return BigDecimal.ZERO
        // A zone with a non-null price always wins, even when that price is zero, so the point's
        // base price is never used then.
        selectedZone?.price?.let { return it }
        return point?.baseDeliveryPrice ?: BigDecimal.ZERO
    }

    // Порог бесплатной доставки: при выбранной зоне — её minOrderPrice, иначе порог
    // бесплатной доставки точки. Возвращает null, если бесплатной доставки не предусмотрено.
    fun freeDeliveryThreshold(): BigDecimal? {
        if (fulfillmentMode != "DELIVERY") return null
        // Once a zone is selected, the point's threshold is ignored. A zone whose minOrderPrice is
        // null or not positive means no free delivery.
        selectedZone?.let { zone ->
            return zone.minOrderPrice?.takeIf { it > BigDecimal.ZERO }
        }
        return point?.freeDeliveryAmount?.takeIf { it > BigDecimal.ZERO }
    }

    // Фактическая стоимость доставки с учётом порога бесплатной доставки.
    fun deliveryCost(itemsTotal: BigDecimal): BigDecimal {
        if (fulfillmentMode != "DELIVERY") return BigDecimal.ZERO
        val threshold = freeDeliveryThreshold()
        // The threshold is inclusive. With a threshold of 1000, a total of 1000 is free and 999.99
        // pays the base price.
        if (threshold != null && itemsTotal >= threshold) return BigDecimal.ZERO
        return effectiveDeliveryBasePrice()
    }

}
