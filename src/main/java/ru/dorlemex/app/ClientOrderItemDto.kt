/*
 * Describes one serializable order line, a plain item or a combo of parts, and derives its display
 * title.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class ClientOrderItemDto(
    val menuItemId: String? = null,
    val name: String = "",
    val sizeId: String? = null,
    val sizeName: String? = null,
    val quantity: Int = 1,
    @Serializable(DecimalSerializer::class) val totalPrice: BigDecimal? = null,
    val modifiers: List<ClientOrderModifierDto> = emptyList(),
    val isCombo: Boolean = false,
    val comboRuleId: String? = null,
    val comboRuleName: String? = null,
    val parts: List<ClientOrderPartDto> = emptyList(),
    val gift: Boolean = false
) {
    /**
     * If nilIfBlank returns null for name, the part names joined by " + " are used instead, and
     * any size is appended after a comma: parts Burger and Fries with size Large give "Burger +
     * Fries, Large".
     */
    val title: String get() = (name.nilIfBlank()
        ?: parts.joinToString(" + ") { it.menuItemName })
        .let { combined -> sizeName.nilIfBlank()?.let { "$combined, $it" } ?: combined }
}
