/*
 * Draws one row of a lazy menu list for each index. A product target becomes a product row that
 * shows its cart quantity and has tap, decrement and add callbacks. A combo target becomes a
 * banner card. Each callback is an action object remembered per row and rebuilt only when its
 * listed keys change. The actions write to the shared promo, product and combo states passed in,
 * so the row content itself keeps no selection state.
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

/**
 * Implements the lazy item content lambda as a class, so the list can call it with the item scope
 * and an index into items.
 */
private class LazyItemsContent(
    private val items: List<MenuSearchTarget>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: IntSize,
    private val reduceMotion: Boolean,
    private val activePromoForProduct: MutableState<MenuPromoRuleDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
    private val selectedCombo: MutableState<MenuPromoRuleDto?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        when (val target = items[index]) {
            is MenuSearchTarget.Item -> MobileProductRow(
                item = target.item,
                quantityInCart = client.quantityOfItem(target.item.id),
                onClick = remember(target.item) {
                    ProductTapAction(
                        target.item,
                        activePromoForProduct,
                        selectedProduct
                    )
                },
                onDecrement = remember(haptic, context, rootViewport, reduceMotion, client, target.item) {
                    ProductQuantityAction(
                        target.item,
                        haptic,
                        context,
                        rootViewport,
                        reduceMotion,
                        client,
                        activePromoForProduct,
                        selectedProduct
                    )
                },
                onAdd = remember(client, target.item, context, rootViewport, reduceMotion, haptic) {
                    ProductAddAction(
                        client,
                        target.item,
                        context,
                        rootViewport,
                        reduceMotion,
                        haptic
                    )
                },
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            is MenuSearchTarget.Combo -> ComboBannerCard(
                rule = target.rule,
                onClick = remember(target) { ComboTapAction(target, selectedCombo) },
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
    }
}
