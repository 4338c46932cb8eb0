/*
 * Sealed, so a when over its four states can be exhaustive without an else branch.
 */
package ru.dorlemex.app

/** Состояние загрузки данных подвкладки. */
internal sealed interface ShelfContent {
    data object Loading : ShelfContent
    /**
     * Only this state carries data; either list may be empty.
     */
    data class Ready(
        val coupons: List<AdventCoupon>,
        val collectibles: List<WinterMarketItem>,
    ) : ShelfContent
    data object Unavailable : ShelfContent
    data object Failed : ShelfContent
}
