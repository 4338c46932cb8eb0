/*
 * A product-open callback that first clears any active promotion, then sets selectedProduct to the
 * bound menu item.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ProductSelectAction(
    private val item: MenuItemDto,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
) : () -> Unit {
    override fun invoke() {
        activePromoForProduct.value = null
        selectedProduct.value = item
    }
}
