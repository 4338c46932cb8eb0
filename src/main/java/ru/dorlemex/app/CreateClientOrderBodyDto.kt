/*
 * Carries the request body for creating a client order: customer and point-of-sale details, ASAP
 * or timed delivery, payment, promo, loyalty and gift choices, the order lines, and the app-only
 * offer figures the app expects. kotlinx.serialization maps it to and from the wire format, and
 * the BigDecimal fields go through DecimalSerializer.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Eight properties have no default, so decoding a body that lacks any of them fails. The rest fall
 * back to false, zero or null when absent.
 */
@Serializable
data class CreateClientOrderBodyDto(
    val preorderConfirmed: Boolean = false,
    val idempotencyKey: String,
    val pointOfSaleId: String,
    val orderType: String,
    val customerName: String,
    val customerPhone: String,
    val deliveryAddress: String? = null,
    val deliveryZoneId: String? = null,
    val paymentMethod: String,
    val isAsap: Boolean,
    val deliveryTime: String? = null,
    val comment: String? = null,
    val promoCode: String? = null,
    val loyaltyPointsUsed: Int = 0,
    val skipCall: Boolean = false,
    val giftSelected: Boolean = false,
    val giftPromotionId: String? = null,
    val giftSizeId: String? = null,
    val items: List<OrderLineBodyDto>,
    // What the app showed of the app-only offer, so the server refuses an order whose offer changed.
    val mobileAcquisitionKey: String? = null,
    @Serializable(DecimalSerializer::class) val expectedMobileAcquisitionDiscount: BigDecimal? = null,
    @Serializable(DecimalSerializer::class) val expectedMobileAcquisitionCashbackBonusPercent: BigDecimal? = null,
    val supportsAcquisitionMultiplier: Boolean? = null,
    @Serializable(DecimalSerializer::class) val expectedMobileAcquisitionCashbackMultiplier: BigDecimal? = null,
    val expectedMobileAcquisitionSource: String? = null,
)
