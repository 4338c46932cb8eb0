/*
 * Holds a serialized mobile acquisition offer and derives, from its mode and source, which single
 * benefit applies: a non-negative discount, a cashback percent or a cashback multiplier.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class MobileAcquisitionOfferDto(
    val mode: String = "",
    @Serializable(DecimalSerializer::class) val percent: BigDecimal = BigDecimal.ZERO,
    @Serializable(DecimalSerializer::class) val discountAmount: BigDecimal = BigDecimal.ZERO,
    val source: String? = null,
    @Serializable(DecimalSerializer::class) val cashbackMultiplier: BigDecimal? = null
) {
    /**
     * A missing source counts as mobile, so offers without a source still qualify.
     */
    private val isMobileSource: Boolean get() = source == null || source == "MOBILE_APP"
    /**
     * Negative amounts clamp to zero, e.g. -5 gives 0.
     */
    val discount: BigDecimal
        get() = if (isMobileSource && mode == "FIRST_APP_ORDER_DISCOUNT") discountAmount.coerceAtLeast(BigDecimal.ZERO) else BigDecimal.ZERO
    val cashbackBonus: BigDecimal
        get() = if (isMobileSource && mode == "MOBILE_CASHBACK") percent.coerceAtLeast(BigDecimal.ZERO) else BigDecimal.ZERO
    /**
     * Unlike the two properties above, this needs source to be exactly MOBILE_APP; a null source
     * yields null.
     */
    val cashbackFactor: BigDecimal?
        get() = if (source == "MOBILE_APP" && mode == "MOBILE_CASHBACK_MULTIPLIER") validMobileAcquisitionMultiplier(cashbackMultiplier) else null
    val isActive: Boolean
        get() = discount.signum() > 0 || cashbackLabel != null
    val cashbackLabel: String?
        get() = mobileAcquisitionCashbackLabel(cashbackBonus, cashbackFactor)
}
