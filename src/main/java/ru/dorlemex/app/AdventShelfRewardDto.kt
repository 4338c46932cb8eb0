/*
 * Holds one serializable reward entry; minimumOtherItemsRub is encoded through
 * WireDecimalSerializer, and pointOfSaleId falls back to null when absent from input.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class AdventShelfRewardDto(
    val day: String,
    val title: String,
    @Serializable(with = WireDecimalSerializer::class)
    val minimumOtherItemsRub: BigDecimal,
    val validUntil: String,
    val promoCode: String,
    val pointOfSaleId: String? = null,
)
