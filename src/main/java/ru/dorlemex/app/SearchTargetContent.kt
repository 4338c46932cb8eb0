/*
 * Renders one search result by index and branches on whether the target is an item or a combo.
 * Item results get the same product row as the menu list: the quantity comes from client, plus a
 * remembered select action and quick-add and quantity-step handlers. Combo results get a banner
 * card whose handler gets the selectedCombo state passed in. Both branches pad 16 dp on each side.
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

class SearchTargetContent(
    private val items: List<MenuSearchTarget>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: IntSize,
    private val reduceMotion: Boolean,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
    private val selectedCombo: MutableState<ComboRuleDto?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each branch holds its own remember calls. A handler from one kind of result is therefore
        // not reused for the other kind.
        when (val target = items[index]) {
            is MenuSearchTarget.Item -> {
                val item = target.item
                // The quantity is looked up by the item's id on each run, as in the menu list.
                val qty = client.quantityOfItem(item.id)

                val handlePromoClick = remember(item) {
                    ProductSelectAction(item, activePromoForProduct, selectedProduct)
                }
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
            is MenuSearchTarget.Combo -> {
                val rule = target.rule

                // The handler is keyed on and built from the whole target. The combo list instead
                // passes the bare rule to ComboRuleSelectAction.
                val handleComboClick = remember(target) { ComboSelectAction(target, selectedCombo) }

                ComboBannerCard(
                    rule = rule,
                    onClick = handleComboClick,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
    }
}
