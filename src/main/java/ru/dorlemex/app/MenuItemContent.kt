/*
 * Renders the menu item at a given index as a product row padded 16 dp on each side. The row shows
 * the quantity that client reports for the item. Each row builds three handlers: a select action
 * that gets the promo and product states, and quick-add and quantity-step actions that also get
 * haptics, context, viewport size and the reduce-motion flag. Each handler is remembered against
 * its own inputs and is replaced when any of them changes.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

class MenuItemContent(
    private val items: List<MenuItemDto>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: IntSize,
    private val reduceMotion: Boolean,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The quantity is looked up by the item's id each time this runs. It is not remembered.
        val qty = client.quantityOfItem(item.id)

        // The handler is rebuilt only when item changes.
        val handlePromoClick = remember(item) {
            ProductSelectAction(item, activePromoForProduct, selectedProduct)
        }

        // A change to any of these six keys gives a new handler. The two state holders are shared
        // with the select action above.
        val handleAddToCart = remember(haptic, context, rootViewport, reduceMotion, client, item) {
            QuickAddAtOffset(item, haptic, context, rootViewport, reduceMotion, client, activePromoForProduct, selectedProduct)
        }

        val handleQtyChange = remember(client, item, context, rootViewport, reduceMotion, haptic) {
            QuickStepAtOffset(client, item, context, rootViewport, reduceMotion, haptic)
        }

        MobileProductRow(
            item = item,
            qty = qty,
            onClick = handlePromoClick,
            onAddToCart = handleAddToCart,
            onQuantityChange = handleQtyChange,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
