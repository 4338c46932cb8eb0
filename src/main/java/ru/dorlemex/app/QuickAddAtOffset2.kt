/*
 * An (Offset) callback that holds an item with its haptic, context, viewport, motion flag, client
 * and selection states. Each tap is forwarded, with its offset, to quickAddOrOpen, where all the
 * logic lives.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.IntSize

internal class QuickAddAtOffset2(
    private val item: MenuItemDto,
    private val haptic: HapticFeedback,
    private val ctx: Context,
    private val rootViewport: IntSize,
    private val reduceMotion: Boolean,
    private val client: Client,
    private val activePromoForProduct: MutableState<MenuPromotionDto?>,
    private val selectedProduct: MutableState<MenuItemDto?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        quickAddOrOpen(haptic, ctx, rootViewport, reduceMotion, client, activePromoForProduct, selectedProduct, item, offset)
    }
}
