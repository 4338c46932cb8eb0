/*
 * Serializable payload for one point of sale that turns raw rewards into coupons and counts usable
 * collectibles. verifiedFor checks the shelf against the scope, rebuilds each in-scope reward as a
 * claim and verifies it; summary reuses the collectible filter.
 */
package ru.dorlemex.app

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AdventShelfDto(
    val pointOfSaleId: String,
    val rewards: List<AdventShelfRewardDto>,
    val collectibles: List<WinterMarketItem>? = null,
) {
    // Фильтруем экранные данные: повторы, item 7, id вне 0..35 и нулевые слоты.
    fun validCollectibles(): List<WinterMarketItem> =
        (collectibles ?: emptyList())
            .filter { it.itemId in 0..35 && it.itemId != 7 && it.quantity > 0 }
            .distinctBy { it.itemId }

    /**
     * A null collectibles list stays null, while an empty list gives 0.
     */
    fun summary(couponCount: Int): WinterShelfSummary =
        WinterShelfSummary(
            // null, пока сервер не прислал collectibles.
            collectibles = collectibles?.let { validCollectibles().size },
            coupons = couponCount,
        )

    fun verifiedFor(scope: AdventCouponScope, now: Instant): List<AdventCoupon> {
        // Throws IllegalArgumentException on a scope mismatch before any reward is read.
        require(pointOfSaleId == scope.pointOfSaleId) { "Точка выдачи изменилась" }
        // Duplicate codes keep the first in reward order; the stable sort then orders by expiresAt
        // ascending.
        return rewards.asSequence()
            .mapNotNull { reward ->
                val rewardScope = reward.pointOfSaleId
                // A reward without pointOfSaleId is kept; for shelf "A", a reward scoped "B" is
                // dropped.
                if (rewardScope != null && rewardScope != pointOfSaleId) {
                    return@mapNotNull null
                }
                // The claim always takes the shelf's pointOfSaleId, not the reward's.
                AdventRewardClaimDto(
                    pointOfSaleId, reward.day, reward.title,
                    reward.minimumOtherItemsRub, reward.validUntil, reward.promoCode,
                ).verifiedFor(scope, reward.day, now)
            }
            .distinctBy { it.code }
            .sortedBy { it.expiresAt }
            .toList()
    }
}
