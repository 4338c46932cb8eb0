/*
 * Serializable order-quote request: the point of sale and the lines are required, and the other
 * keys fall back to their defaults when left out.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class OrderQuoteBodyDto(
    val pointOfSaleId: String,
    val items: List<OrderLineBodyDto>,
    val isAsap: Boolean = true,
    val deliveryTime: String? = null,
    val promoCode: String? = null,
    val customerPhone: String? = null,
    val loyaltyPointsUsed: Int = 0,
)
