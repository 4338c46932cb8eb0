/*
 * A coupon that is usable only in its exact scope before it expires, and that reports how far
 * other items fall short of its minimum.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import java.time.Instant

class AdventCoupon(
    val scope: AdventCouponScope,
    val title: String,
    val minimumOtherItemsRub: BigDecimal,
    val expiresAt: Instant,
    val code: String,
) {
    fun isUsable(currentScope: AdventCouponScope?, now: Instant = Instant.now()): Boolean =
        scope == currentScope && expiresAt.isAfter(now)

    /**
     * The result is clamped at zero: a minimum of 500 with 300 in other items gives 200, and with
     * 620 it gives 0.
     */
    fun estimatedMissing(otherItemsRub: BigDecimal): BigDecimal =
        (minimumOtherItemsRub - otherItemsRub).max(BigDecimal.ZERO)
}
