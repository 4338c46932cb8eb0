/*
 * A callback that resets activePromoForProduct to null and then stores its captured item as
 * selectedProduct.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ProductSelectAction2(
    private val item: MenuItemDto,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
) : () -> Unit {
    override fun invoke() {
        activePromoForProduct.value = null
        selectedProduct.value = item
    }
}
