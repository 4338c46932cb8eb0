/*
 * Carries one loyalty-points transaction, serializable with kotlinx.serialization, and flags which
 * transaction types count as positive.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class LoyaltyTransactionDto(
    val id: String,
    val orderId: String? = null,
    val type: String,
    val points: Int,
    val balanceBefore: Int? = null,
    val balanceAfter: Int? = null,
    val description: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Matching ignores case; any other type, including unknown ones, gives false.
     */
    val isPositive: Boolean
        get() = type.uppercase() in setOf("EARNED", "WELCOME_BONUS", "MANUAL_ADD", "REFUND", "GIFT")
}
