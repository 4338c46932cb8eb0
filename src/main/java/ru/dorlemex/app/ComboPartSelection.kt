/*
 * Holds the item chosen for one combo slot and prices it as base size price plus summed modifier
 * totals.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class ComboPartSelection(
    val slotIndex: Int,
    val menuItemId: String,
    val menuItemName: String,
    val imageUrl: String? = null,
    @Serializable(with = DecimalSerializer::class) val baseSizePrice: BigDecimal,
    val modifiers: List<SelectedModifier> = emptyList()
) {
    /**
     * Recomputed on each read; no modifiers gives zero.
     */
    val modifiersTotal: BigDecimal
        get() = modifiers.fold(BigDecimal.ZERO) { acc, modifier -> acc + modifier.total }

    val fullPartPrice: BigDecimal
        get() = baseSizePrice + modifiersTotal
}
