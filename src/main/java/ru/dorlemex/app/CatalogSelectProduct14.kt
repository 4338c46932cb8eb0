/*
 * A zero-argument callback that selects the captured item as the product and clears the active
 * promotion, so none carries over from before.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

private class CatalogSelectProduct14(
    private val item: MenuItemDto,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>
) : Function0<Unit> {
    override fun invoke() {
        activePromoForProduct.value = null
        selectedProduct.value = item
    }
}
