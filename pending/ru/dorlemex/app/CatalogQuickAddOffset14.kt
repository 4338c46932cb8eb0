/*
 * Turns a tap position into a quickAddOrOpen call for one item, so it can be passed where an
 * (Offset) -> Unit callback is expected. Every other argument is fixed when the object is built,
 * and each invoke adds only the Offset it receives.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback

private class CatalogQuickAddOffset14(
    private val item: MenuItemDto,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: Long,
    private val reduceMotion: Boolean,
    private val client: Client,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        // Named arguments keep this call correct even if the constructor's field order differs
        // from the callee's parameter order.
        quickAddOrOpen(
            haptic = haptic,
            context = context,
            rootViewport = rootViewport,
            reduceMotion = reduceMotion,
            client = client,
            activePromoForProduct = activePromoForProduct,
            selectedProduct = selectedProduct,
            item = item,
            offset = offset
        )
    }
}
