/*
 * Serializable slot record holding an index, an optional label, and category and excluded item
 * ids; the lists default to empty when omitted.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class ComboSlotDto(
    val slotIndex: Int,
    val label: String? = null,
    val categoryIds: List<String> = emptyList(),
    val excludedMenuItemIds: List<String> = emptyList(),
)
