/*
 * Handles one quantity step on a menu item's quick control. If the new count is above the client's
 * current count, it emits a subtle golden sparkle at the tap offset in the root layer. On every
 * call it then plays a haptic tick and passes the new count to the client.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.IntSize

internal class QuickStepAtOffset2(
    private val client: Client,
    private val item: MenuItemDto,
    private val ctx: Context,
    private val rootViewport: IntSize,
    private val reduceMotion: Boolean,
    private val haptic: HapticFeedback,
) : (Int, Offset) -> Unit {
    /**
     * newQty is compared with the quantity before stepQuickItem, so the check reads the count from
     * before this step.
     */
    override fun invoke(newQty: Int, offset: Offset) {
        // Искры только при увеличении количества
        if (newQty > client.quantityOfItem(item.id)) {
            // For example, newQty 3 against a stored 2 emits a sparkle, while 2 against 2 or 1
            // against 2 emits none. The decision rests only on that comparison.
            GoldenSparkleCenter.emit(
                centerOffsetInRoot = offset,
                context = ctx,
                viewport = rootViewport,
                intensity = SparkleIntensity.SUBTLE,
                layers = setOf(SparkleLayer.ROOT),
                reduceMotion = reduceMotion
            )
        }
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        client.stepQuickItem(item.id, newQty)
    }
}
