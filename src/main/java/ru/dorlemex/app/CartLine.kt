/*
 * Represents one cart line held on the client: either a single menu item with a size and
 * modifiers, or a combo built from part selections. Prices are computed locally. unitPrice feeds
 * both lineSubtotal and the weekly-deal discount, and that discount is kept as a separate amount
 * rather than subtracted from the subtotal. fingerprint gives a key that ignores the order of
 * choices, and toOrderLineBody builds the order request from ids and quantities only, with no
 * prices.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Локальная строка корзины: обычная позиция меню или комбо.
 * Цена и модификаторы считаются на клиенте.
 */
@Serializable
data class CartLine(
    val id: String = UUID.randomUUID().toString(),
    val isCombo: Boolean = false,
    // обычная позиция меню
    val menuItemId: String? = null,
    val name: String,
    val imageUrl: String? = null,
    val sizeId: String,
    val sizeName: String = "",
    @Serializable(DecimalSerializer::class)
    val unitBasePrice: BigDecimal = BigDecimal.ZERO,
    val modifiers: List<SelectedModifier> = emptyList(),
    // акция недели на позиции
    val weeklyDeal: WeeklyDealDto? = null,
    // комбо
    val comboRuleId: String? = null,
    val comboPricingStrategy: PricingStrategy? = null,
    @Serializable(DecimalSerializer::class)
    val comboFixedPrice: BigDecimal? = null,
    val parts: List<ComboPartSelection> = emptyList(),
    val quantity: Int = 1,
) {
    // Цена за единицу без учёта акции недели: базовая цена плюс модификаторы,
    // для комбо — по стратегии ценообразования.
    val unitPrice: BigDecimal
        get() = if (isCombo) {
            // A combo with no stored strategy is priced as PricingStrategy.MAX.
            PricingCalculator.comboUnitPrice(
                comboPricingStrategy ?: PricingStrategy.MAX,
                comboFixedPrice,
                parts,
            )
        } else {
            // Each modifier contributes its own total, which is then added to the base price.
            unitBasePrice + modifiers.fold(BigDecimal.ZERO) { acc, m -> acc + m.total }
        }

    /**
     * This is the price before the weekly discount, which weeklyDiscountTotal reports separately.
     */
    val lineSubtotal: BigDecimal
        get() = unitPrice * BigDecimal(quantity)

    // Скидка «цены недели» на одну единицу; для комбо не действует.
    val weeklyDiscountPerUnit: BigDecimal
        get() {
            if (isCombo) return BigDecimal.ZERO
            // If there is no deal, or percentNow returns null, the discount is zero.
            val percent = weeklyDeal?.percentNow() ?: return BigDecimal.ZERO
            return WeeklyDealDto.discount(unitPrice, percent)
        }

    val weeklyDiscountTotal: BigDecimal
        get() = weeklyDiscountPerUnit * BigDecimal(quantity)

    val subtitle: String
        get() = if (isCombo) {
            val parts = parts.joinToString(" + ") { it.menuItemName }
            if (sizeName.isNotBlank()) "$sizeName · $parts" else parts
        } else {
            val mods = modifiers.joinToString(", ") { m ->
                if (m.quantity > 1) "${m.name} ×${m.quantity}" else m.name
            }
            // Blank parts are dropped, so a line with no size name and no modifiers gets an empty
            // subtitle.
            listOf(sizeName, mods).filter { it.isNotBlank() }.joinToString(" · ")
        }

    /** Ключ, одинаковый у строк с тем же товаром, размером и модификаторами. */
    fun fingerprint(): String {
        // The line id and quantity are left out of the key, so two lines with the same content
        // match even though their ids differ.
        if (isCombo) {
            val sig = parts.sortedBy { it.slotIndex }.joinToString("|") { p ->
                val mods = p.modifiers.sortedBy { it.id }.joinToString(",") { "${it.id}:${it.quantity}" }
                "${p.slotIndex}:${p.menuItemId}:$mods"
            }
            return "COMBO:$comboRuleId:$sizeId:$sig"
        }
        // Sorting by id makes the key independent of selection order. For example, modifiers b×2
        // then a×1 give "ITEM:m1:s1:a:1,b:2".
        val mods = modifiers.sortedBy { it.id }.joinToString(",") { "${it.id}:${it.quantity}" }
        return "ITEM:$menuItemId:$sizeId:$mods"
    }

    fun toOrderLineBody(): OrderLineBodyDto =
        if (isCombo) OrderLineBodyDto(
            sizeId = sizeId,
            quantity = quantity,
            isCombo = true,
            comboRuleId = comboRuleId,
            parts = parts.map {
                // The local slotIndex is sent as partIndex.
                ComboPartBodyDto(
                    partIndex = it.slotIndex,
                    menuItemId = it.menuItemId,
                    modifiers = it.modifiers.map { m -> ModifierBodyDto(m.id, m.quantity) },
                )
            },
        ) else OrderLineBodyDto(
            menuItemId = menuItemId,
            sizeId = sizeId,
            quantity = quantity,
            modifiers = modifiers.map { ModifierBodyDto(it.id, it.quantity) },
        )
}
