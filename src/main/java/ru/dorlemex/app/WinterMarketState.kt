/*
 * Describes a serializable winter market snapshot and derives a reduced copy that relies on each
 * stock, offer and calendar entry's own validity check.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class WinterMarketState(
    val enabled: Boolean,
    val inventory: List<WinterMarketStock> = emptyList(),
    val offers: List<WinterMarketOffer> = emptyList(),
    val calendar: WinterMarketCalendar? = null,
) {
    // Keeps only valid, de-duplicated entries with capped list sizes; a disabled state is emptied.
    fun safeForWeb(): WinterMarketState {
        // Constructor defaults leave both lists empty and the calendar null.
        if (!enabled) return WinterMarketState(enabled = false)
        // Filtering precedes distinctBy, so the first valid entry per id wins, and take counts
        // distinct ids.
        return copy(
            inventory = inventory
                .asSequence()
                .filter { it.isValid() }
                .distinctBy { it.itemId }
                .take(35)
                .toList(),
            offers = offers
                .asSequence()
                .filter { it.isValid }
                .distinctBy { it.id }
                .take(100)
                .toList(),
            calendar = calendar?.takeIf { it.isValid() },
        )
    }
}
