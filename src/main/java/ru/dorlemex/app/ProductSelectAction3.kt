/*
 * On invoke, it clears activePromoForProduct and then makes the bound item the value of
 * selectedProduct.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ProductSelectAction3(
    private val item: MenuItemDto,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
) : () -> Unit {
    override fun invoke() {
        activePromoForProduct.value = null
        selectedProduct.value = item
    }
}
