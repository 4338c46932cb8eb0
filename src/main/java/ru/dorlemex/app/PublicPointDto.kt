/*
 * A serializable record of one point's details, where only id and name are required and every
 * other field defaults to null.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fails to decode input missing id or name, fills other absent fields with
 * null, and routes both BigDecimal amounts through DecimalSerializer.
 */
@Serializable
data class PublicPointDto(
    val id: String,
    val name: String,
    val address: String? = null,
    val phone: String? = null,
    val cityName: String? = null,
    @Serializable(with = DecimalSerializer::class)
    val baseDeliveryPrice: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class)
    val freeDeliveryAmount: BigDecimal? = null,
    val openTime: String? = null,
    val closeTime: String? = null,
    val workingDays: List<String>? = null,
    val loyaltyEnabled: Boolean? = null,
    val loyaltyClientSpendingEnabled: Boolean? = null,
    val cashbackPercent: Int? = null,
    val maxPaymentPercent: Int? = null,
    val skipCallMinOrders: Int? = null,
    val deliveryZones: List<DeliveryZoneDto>? = null,
)
