/*
 * Implements the composable item-content function type for a lazy list, so one instance can be
 * passed where that lambda is expected. Each index is turned into a row whose callbacks reuse the
 * same captured client, haptic, context, viewport and motion flag. Two MutableStates are shared
 * with the caller: the details callback writes them directly, and the add path passes them on.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

/**
 * Renders one product row per lazy-list index. The cart quantity is read from client each time
 * this runs.
 */
private class MobileProductItem(
    private val items: List<MenuItemDto>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: Long,
    private val reduceMotion: Boolean,
    private val activePromoForProduct: MutableState<PromoDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items' bounds; otherwise the list access throws
        // IndexOutOfBoundsException.
        val item = items[index]
        val quantity = client.quantityOfItem(item.id)
        // Details clears the promo state before storing the item. Quick-add ignores both of its
        // arguments and, unlike the add path, is given neither MutableState.
        MobileProductRow(
            item = item,
            quantity = quantity,
            onDetails = { activePromoForProduct.value = null; selectedProduct.value = item },
            onAdd = {
                addProductToCart(
                    item = item,
                    haptic = haptic,
                    context = context,
                    rootViewport = rootViewport,
                    reduceMotion = reduceMotion,
                    client = client,
                    activePromoForProduct = activePromoForProduct,
                    selectedProduct = selectedProduct,
                )
            },
            onQuickAdd = { _, _ ->
                quickAddProduct(
                    item = item,
                    client = client,
                    context = context,
                    rootViewport = rootViewport,
                    reduceMotion = reduceMotion,
                    haptic = haptic,
                )
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
