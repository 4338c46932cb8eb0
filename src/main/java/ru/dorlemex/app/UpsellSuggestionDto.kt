package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Only menuItemId is required; absent fields decode to their defaults.
 */
@Serializable
data class UpsellSuggestionDto(
    /** Catalog id of the suggested menu item. */
    val menuItemId: String,
    val name: String = "",
    val imageUrl: String? = null,
    @Serializable(with = DecimalSerializer::class)
    val price: BigDecimal? = null,
)
