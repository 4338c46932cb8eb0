/*
 * Checks a prize response against the expected terms and maps it to an outcome, or to null when
 * its shape or values don't fit. Codes are checked first, then coupon or collectible wins by terms
 * kind.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PublicPrizeResult(
    val won: Boolean,
    val reward: AdventRewardClaimDto? = null,
    val itemId: Int? = null,
    val code: String? = null
) {
    fun verifiedFor(
        terms: PublicPrizeTerms,
        scope: AdventCouponScope,
        now: Instant
    ): PublicPrizeOutcome? {
        // A response with both a coupon and an item is never accepted.
        if (reward != null && itemId != null) return null
        // Any code ends the check, giving an outcome only when no reward or item comes with it.
        code?.let { type ->
            if (reward == null && itemId == null) {
                if (won && type == "DAILY_LIMIT") return PublicPrizeOutcome("daily-limit")
                if (!won && code == "PROOF_REJECTED") return PublicPrizeOutcome("proof-rejected")
                if (!won && code == "ATTEMPT_LOST") return PublicPrizeOutcome("attempt-lost")
            }
            return null
        }
        if (!won) return null
        when (terms.kind) {
            "COUPON" -> {
                if (itemId != null) return null
                // A coupon win without a reward object is reported as already used.
                val coupon = reward ?: return PublicPrizeOutcome("already-used")
                val minimum = terms.minimumOtherItemsRub ?: return null
                val discount = terms.amountRub ?: return null
                // The title must match exactly, e.g. amount 300 needs "Скидка 300 ₽"; compareTo
                // ignores scale, so 500.00 equals 500.
                if (!publicCouponCode.matches(coupon.promoCode) ||
                    coupon.title != "Скидка $discount ₽" ||
                    coupon.minimumOtherItemsRub.compareTo(BigDecimal.valueOf(minimum.toLong())) != 0
                ) return null
                val verified = coupon.verifiedFor(scope, coupon.day, now) ?: return null
                // Rejects coupons that expire more than 73 hours (262800 seconds) after now.
                if (verified.expiresAt > now.plusSeconds(73 * 3600L)) return null
                return PublicPrizeOutcome("coupon-awarded")
            }
            "COLLECTIBLE" -> {
                // A collectible win needs no reward and an item id equal to the terms' item.
                if (reward != null || itemId == null || itemId != terms.itemId) return null
                return PublicPrizeOutcome("item-awarded", itemId)
            }
        }
        return null
    }
}
