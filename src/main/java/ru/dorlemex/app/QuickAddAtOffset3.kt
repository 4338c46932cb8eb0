/*
 * Captures the values quickAddOrOpen needs for a single item, so a tap reduces to an offset.
 * Invoking the callback passes everything straight through to that function and adds no logic or
 * state.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.IntSize

internal class QuickAddAtOffset3(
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
