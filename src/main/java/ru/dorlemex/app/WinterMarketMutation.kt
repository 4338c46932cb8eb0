/*
 * Holds a serializable market mutation result and checks it against an action: claims forbid an
 * offerId, and other actions need only a matching offerId.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class WinterMarketMutation(
    val ok: Boolean,
    val itemId: Int? = null,
    val offerId: String? = null,
    val coupon: Boolean? = null,
) {
    fun isValidFor(action: String): Boolean = when {
        !ok -> false
        action == "claim" -> offerId == null &&
            when {
                // A coupon claim must carry no itemId; any other claim needs one that passes
                // isItemId.
                coupon == true -> itemId == null
                else -> itemId != null && itemId.isItemId()
            }
        coupon == true || itemId != null -> false
        else -> offerId != null && marketUuid.matches(offerId)
    }
}
