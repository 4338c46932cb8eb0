/*
 * Holds the shelf's collectible and coupon counts and builds its Russian subtitle, falling back to
 * a fixed text when the collectible count is null.
 */
package ru.dorlemex.app

data class WinterShelfSummary(
    val collectibles: Int?,
    val coupons: Int,
) {
    val subtitle: String
        get() {
            val count = collectibles ?: return "Сувениры и купоны"
            // Russian plural by last digits: 21 gives купон, 3 gives купона, 12 gives купонов. The
            // 11..14 test must come first.
            val word = when {
                coupons % 100 in 11..14 -> "купонов"
                coupons % 10 == 1 -> "купон"
                coupons % 10 in 2..4 -> "купона"
                else -> "купонов"
            }
            return "$count из 35 · $coupons $word"
        }
}
