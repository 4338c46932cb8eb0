/*
 * Serializable item id and quantity pair, checked by validSide.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class WinterMarketItem(
    val itemId: Int,
    val quantity: Int,
)
