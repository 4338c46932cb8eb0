/*
 * Pairs a status with an optional item id; settles is true for five listed statuses.
 */
package ru.dorlemex.app

data class PublicPrizeOutcome(val status: String, val itemId: Int? = null) {
    val settles get() = status in setOf(
        "coupon-awarded", "item-awarded", "daily-limit", "attempt-lost", "already-used"
    )
}
