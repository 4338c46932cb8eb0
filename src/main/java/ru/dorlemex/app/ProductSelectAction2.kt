package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class ProductSelectAction2(
    item: MenuItemDto,
    activePromoForProduct: MutableState<MenuPromotionDto?>,
    selectedProduct: MutableState<MenuItemDto?>,
) : () -> Unit {
    private val item = item
    private val activePromoForProduct = activePromoForProduct
    private val selectedProduct = selectedProduct

        /**
         * Clears the promo before selecting, so the product opens without a promo left from
         * earlier.
         */
        override fun invoke() {
            activePromoForProduct.value = null
            selectedProduct.value = item
        }
}
