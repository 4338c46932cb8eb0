/*
 * Holds one menu item as decoded by kotlinx.serialization, with defaults for fields that may be
 * absent. The size-based properties all start from activeSizes, so inactive sizes never count
 * toward price, defaults or ordering.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class MenuItemDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val categoryId: String = "",
    val imageUrl: String? = null,
    val composition: String? = null,
    @Serializable(with = DecimalSerializer::class) val calories: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class) val protein: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class) val fat: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class) val carbs: BigDecimal? = null,
    val sizes: List<MenuSizeDto> = emptyList(),
    val availableModifiers: List<MenuModifierDto> = emptyList(),
    val priority: Int = 0,
    val active: Boolean = true,
    val inStock: Boolean = true,
    val tags: List<MenuTagDto> = emptyList(),
    val isPopular: Boolean = false,
    val weeklyDeal: WeeklyDealDto? = null,
) {
    val secureImageUrl: String? get() = imageUrl.toSecureResourceUrl()

    /**
     * Recomputed on each access; sizes with equal displayOrder keep their input order because
     * sortedBy is stable.
     */
    val activeSizes: List<MenuSizeDto> get() = sizes.filter { it.active }.sortedBy { it.displayOrder }

    val defaultSize: MenuSizeDto? get() = activeSizes.firstOrNull()

    /**
     * Null when no size is active; active prices 350 and 290 give 290.
     */
    val minPrice: BigDecimal? get() = activeSizes.minOfOrNull { it.price }

    /**
     * True only for exactly one active size, so there is no size choice to make.
     */
    val isQuickAddable: Boolean get() = activeSizes.size == 1

    /**
     * An item whose sizes are all inactive is not orderable, even when active and in stock.
     */
    val isOrderable: Boolean get() = active && inStock && activeSizes.isNotEmpty()

    val hasNutrition: Boolean
        get() = calories != null || protein != null || fat != null || carbs != null

    /**
     * Case-insensitive, so "large" finds "Large"; on duplicates the first in display order wins.
     */
    fun sizeNamed(name: String): MenuSizeDto? = activeSizes.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
