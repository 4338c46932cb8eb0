package ru.dorlemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.IntSize

/**
 * Tap handler for a single item. Taps send the captured values and the offset to quickAddOrOpen.
 */
internal class QuickAddAtOffset3(
    item: MenuItemDto,
    haptic: HapticFeedback,
    ctx: Context,
    rootViewport: IntSize,
    reduceMotion: Boolean,
    client: Client,
    activePromoForProduct: MutableState<MenuPromotionDto?>,
    selectedProduct: MutableState<MenuItemDto?>,
) : (Offset) -> Unit {
private val item = item
    private val haptic = haptic
    private val ctx = ctx
    private val rootViewport = rootViewport
    private val reduceMotion = reduceMotion
    private val client = client
    private val activePromoForProduct = activePromoForProduct
    private val selectedProduct = selectedProduct

    /**
     * Captured values never change after construction. A new viewport or reduceMotion setting
     * needs a new instance.
     */
    override fun invoke(offset: androidx.compose.ui.geometry.Offset) {
        quickAddOrOpen(haptic, ctx, rootViewport, reduceMotion, client, activePromoForProduct, selectedProduct, item, offset)
    }
}
