/*
 * Holds one order line for kotlinx serialization, with the menu item, modifiers and combo fields
 * all optional.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Missing nullable keys decode as null, but decoding fails if sizeId or quantity is absent, since
 * they have no defaults.
 */
@Serializable
data class OrderLineBodyDto(
    val menuItemId: String? = null,
    val sizeId: String,
    val quantity: Int,
    val modifiers: List<ModifierBodyDto>? = null,
    val isCombo: Boolean? = null,
    val comboRuleId: String? = null,
    val parts: List<ComboPartBodyDto>? = null
)
