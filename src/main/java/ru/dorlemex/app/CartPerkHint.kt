/*
 * Cart perk hint whose progress counts as reached at 1 or above, and that value selects the icon.
 */
package ru.dorlemex.app

data class CartPerkHint(
    val kind: Kind,
    val text: String,
    val progress: Float,
) {
    enum class Kind { DELIVERY, GIFT, COMBINED }

    val isReached: Boolean
        get() = progress >= 1f

    val symbol: AppSymbol
        get() = when (kind) {
            // Delivery shows a check once reached and a truck before that, while gift and combined
            // hints ignore progress.
            Kind.DELIVERY -> if (isReached) AppSymbol.CHECK_CIRCLE else AppSymbol.TRUCK
            Kind.GIFT -> AppSymbol.GIFT
            Kind.COMBINED -> AppSymbol.CHECK_CIRCLE
        }
}
