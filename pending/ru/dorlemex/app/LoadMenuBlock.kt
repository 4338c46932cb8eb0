package ru.dorlemex.app

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

/**
 * Загрузить меню-блок (баннеры, комбо, подборки, акции). Каждый запрос независим —
 * сбой одного не должен ронять остальные.
 */
suspend fun CoroutineScope.loadMenuBlock(
    loadedBanners: Ref.ObjectRef<List<PromoBannerDto>>,
    client: Client,
    loadedCombos: Ref.ObjectRef<List<ComboRuleDto>>,
    loadedCollections: Ref.ObjectRef<List<MenuCollectionDto>>,
    loadedOffers: Ref.ObjectRef<List<MenuPromotionDto>>,
    id: String,
) {
    // Each request runs in its own child coroutine wrapped in runCatching, so one failure leaves
    // the other results in place; joinAll waits for all four.
    listOf<suspend () -> Unit>(
        { loadBanners(loadedBanners, client) },
        { loadCombos(loadedCombos, client) },
        { loadCollections(loadedCollections, client) },
        {
            val element = client.api.call("client/promotions?posId=$id", auth = false)
            // Нечитаемые элементы пропускаются, остальные акции остаются.
            loadedOffers.element = if (element != JsonNull && element is JsonArray) {
                element.mapNotNull {
                    runCatching { codec.decodeFromJsonElement(MenuPromotionDto.serializer(), it) }.getOrNull()
                }
            } else {
                // Any response that is not a JSON array leaves the offers empty instead of
                // failing.
                emptyList()
            }
        },
    ).map { task -> launch { runCatching { task() } } }.joinAll()
}
