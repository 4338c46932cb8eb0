/*
 * Renders one product row of a lazy list by index. It casts the entry to MenuItemDto, looks up
 * that item's quantity in client by id, and remembers three click handlers built from the
 * constructor state. It then hands all of these to MobileProductRow with 16dp horizontal padding.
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
import androidx.compose.ui.unit.dp

internal class ProductItemContent(
    private val items: List<Any?>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: Long,
    private val reduceMotion: Boolean,
    private val activePromoForProduct: MutableState<Any?>,
    private val selectedProduct: MutableState<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Fails at runtime if the entry at index is null or is not a MenuItemDto.
        val item = items[index] as MenuItemDto
        val quantity = client.quantityOfItem(item.id)
        // Keyed on item alone, so the same handler is reused across recompositions until the row
        // shows a different item.
        val onAdd = remember(item) {
            ProductAddClick(item, activePromoForProduct, selectedProduct)
        }
        // Rebuilt only when a listed key changes, for example a new item or a flipped reduceMotion
        // flag. Otherwise every recomposition reuses the same handler.
        val onOpenPromo = remember(haptic, context, rootViewport, reduceMotion, client, item) {
            ProductPromoClick(
                item,
                haptic,
                context,
                rootViewport,
                reduceMotion,
                client,
                activePromoForProduct,
                selectedProduct
            )
        }
        val onOpen = remember(client, item, context, rootViewport, reduceMotion, haptic) {
            ProductSelectClick(client, item, context, rootViewport, reduceMotion, haptic)
        }
        MobileProductRow(
            item,
            quantity,
            onAdd,
            onOpenPromo,
            onOpen,
            Modifier.padding(horizontal = 16.dp)
        )
    }
}
