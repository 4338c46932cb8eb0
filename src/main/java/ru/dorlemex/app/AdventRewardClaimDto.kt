package ru.dorlemex.app

import java.math.BigDecimal
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AdventRewardClaimDto(
    val pointOfSaleId: String,
    val day: String,
    val title: String,
    @Serializable(with = WireDecimalSerializer::class) val minimumOtherItemsRub: BigDecimal,
    val validUntil: String,
    val promoCode: String,
) {
    /**
     * Returns a coupon only when the claim belongs to [scope], is for [expectedDay],
     * carries a well-formed promo code and is still valid at [now]; otherwise null.
     */
    fun verifiedFor(
        scope: AdventCouponScope,
        expectedDay: String,
        now: Instant,
    ): AdventCoupon? {
        // The claim's own fields are rebuilt into an offer so expiry is checked by the offer's
        // rule.
        val offer = AdventRewardOffer(
            day = day,
            title = title,
            minimumOtherItemsRub = minimumOtherItemsRub,
            validUntil = validUntil,
        )
        // Any mismatch in point of sale, day, promo format or validity returns null rather than
        // throwing.
        return if (
            pointOfSaleId == scope.pointOfSaleId &&
            day == expectedDay &&
            adventPromoPattern.matches(promoCode) &&
            offer.isValid(now)
        ) {
            // A null expiry here throws through the forced unwrap.
            AdventCoupon(
                scope,
                offer.title,
                offer.minimumOtherItemsRub,
                offer.expiry()!!,
                promoCode,
            )
        } else null
    }
}
