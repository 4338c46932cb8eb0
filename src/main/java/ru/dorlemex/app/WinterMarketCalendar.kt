/*
 * Serializable market calendar state; isValid needs a real day and, when one is claimed, a valid
 * item id.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class WinterMarketCalendar(
    val today: String,
    val canClaim: Boolean,
    val claimedItemId: Int? = null,
) {
    fun isValid(): Boolean =
        today.validDay() && (claimedItemId == null || claimedItemId.isItemId())
}
