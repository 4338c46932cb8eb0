/*
 * Groups the catalog lists for one point id into a single value that kotlinx.serialization can
 * encode and decode.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Every listed DTO type must also be serializable, or this annotation fails to compile.
 */
@Serializable
internal data class CatalogSnapshot(
    val pointId: String,
    val points: List<PublicPointDto>,
    val items: List<MenuItemDto>,
    val categories: List<MenuCategoryDto>,
    val banners: List<PromoBannerDto>,
    val offers: List<MenuPromotionDto>,
    val combos: List<ComboRuleDto>,
    val collections: List<MenuCollectionDto>,
)
