package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ProductSelectAction3(
    item: MenuItemDto,
    activePromoForProduct: MutableState<MenuPromotionDto?>,
    selectedProduct: MutableState<MenuItemDto?>,
) : () -> Unit {
    private val item = item
    private val activePromoForProduct = activePromoForProduct
    private val selectedProduct = selectedProduct

        /**
         * The promo is reset first, so the selected product opens without a stale promo.
         */
        override fun invoke() {
            activePromoForProduct.value = null
            selectedProduct.value = item
        }
}
