package ru.dorlemex.app

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WinterMarketOffer(
    val id: String,
    val mine: Boolean,
    val canAccept: Boolean,
    val give: List<WinterMarketItem>,
    val want: List<WinterMarketItem>,
    val expiresAt: String,
) {
    // Valid when the id is a market UUID, both sides are valid and share no item,
    // and expiresAt is a short, parsable ISO instant.
    val isValid: Boolean
        get() {
            if (!marketUuid.matches(id) || !give.validSide() || !want.validSide()) {
                return false
            }
            val giveIds = give.map(WinterMarketItem::itemId)
            // intersect returns a set, so duplicate item ids on either side do not affect the
            // overlap check.
            val wantIds = want.map(WinterMarketItem::itemId).toSet()
            // The 40-character cap is checked before parsing, and a parse exception becomes false
            // instead of escaping the getter.
            return giveIds.intersect(wantIds).isEmpty() &&
                expiresAt.length <= 40 && runCatching { Instant.parse(expiresAt) }.isSuccess
        }
}
