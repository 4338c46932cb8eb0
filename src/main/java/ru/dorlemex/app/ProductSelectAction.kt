package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ProductSelectAction(
    item: MenuItemDto,
    activePromoForProduct: MutableState<MenuPromotionDto?>,
    selectedProduct: MutableState<MenuItemDto?>,
) : () -> Unit {
    private val item = item
    private val activePromoForProduct = activePromoForProduct
    private val selectedProduct = selectedProduct

        /**
         * The promo is cleared first, so the product opens without a promo carried over from
         * before.
         */
        override fun invoke() {
            activePromoForProduct.value = null
            selectedProduct.value = item
        }
}
