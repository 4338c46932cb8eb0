/*
 * Valid stock needs a passing isItemId, quantity above zero, and available within 0..quantity.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class WinterMarketStock(val itemId: Int, val quantity: Int, val available: Int) {
    fun isValid(): Boolean = itemId.isItemId() && quantity > 0 && available in 0..quantity
}
