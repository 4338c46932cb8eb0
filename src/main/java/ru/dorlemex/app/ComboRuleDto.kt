/*
 * Serializable combo rule whose slot list and optional part limits yield clamped bounds on how
 * many parts may be filled.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class ComboRuleDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val minParts: Int? = null,
    val maxParts: Int? = null,
    val pricingStrategy: PricingStrategy = PricingStrategy.MAX,
    @Serializable(with = DecimalSerializer::class)
    val fixedPrice: BigDecimal? = null,
    val priority: Int = 0,
    val allowedSizes: List<String> = emptyList(),
    val slots: List<ComboSlotDto> = emptyList(),
    val active: Boolean = true
) {
    val orderedSlots: List<ComboSlotDto>
        get() = slots.sortedBy { it.slotIndex }

    /**
     * Clamped to 1..slot count (at least 1 with no slots); maxParts 5 with 3 slots gives 3.
     */
    val maxFilledParts: Int
        get() = (maxParts ?: slots.size).coerceIn(1, maxOf(1, slots.size))

    /**
     * Defaults to all slots, capped by maxFilledParts: minParts null, 4 slots, maxParts 2 gives 2.
     */
    val minFilledParts: Int
        get() = (minParts ?: slots.size).coerceIn(1, maxFilledParts)
}
