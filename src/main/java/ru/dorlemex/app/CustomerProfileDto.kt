/*
 * Serializable customer profile in which only id is required; every other field defaults to null
 * when absent.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable data class CustomerProfileDto(
    val id: String,
    val fullName: String? = null,
    val phoneNumber: String? = null,
    val email: String? = null,
    val loyaltyPoints: Int? = null,
    val loyalty: DetailedLoyaltyBalanceDto? = null,
    val skipCall: SkipCallInfoDto? = null,
)
