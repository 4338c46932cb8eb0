/*
 * Holds a promo-code validation result for kotlinx.serialization, with defaults for missing fields
 * and DecimalSerializer for the three decimal amounts.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class PromoValidationDto(
    val valid: Boolean = false,
    val message: String? = null,
    val type: String? = null,
    @Serializable(with = DecimalSerializer::class)
    val discountValue: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class)
    val estimatedDiscount: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class)
    val discountAmount: BigDecimal? = null,
    val requiresPhone: Boolean = false,
    val weeklyDishItemIds: List<String>? = null,
) {
    /**
     * Prefers estimatedDiscount, then discountAmount, else zero, so it is never null; with
     * estimatedDiscount null and discountAmount 150, it yields 150.
     */
    val resolvedDiscount: BigDecimal
        get() = estimatedDiscount ?: discountAmount ?: BigDecimal.ZERO
}
