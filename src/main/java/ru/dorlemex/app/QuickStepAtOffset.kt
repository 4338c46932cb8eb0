/*
 * Handles a quantity step on a menu item's quick control. When the step raises the client's stored
 * count, it emits a subtle root-layer golden sparkle at the offset. Every step then plays a haptic
 * tick and passes the new count to the client.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

internal class QuickStepAtOffset(
    private val client: Client,
    private val item: MenuItemDto,
    private val ctx: Context,
    private val rootViewport: IntSize,
    private val reduceMotion: Boolean,
    private val haptic: HapticFeedback,
) : (Int, Offset) -> Unit {
    /**
     * newQty is checked against the quantity before stepQuickItem runs, so the check sees the count
     * before this step.
     */
    override fun invoke(newQty: Int, offset: Offset) {
        // Искры только при увеличении количества
        if (newQty > client.quantityOfItem(item.id)) {
            // rootViewport is an integer size, and toSize turns it into a float Size. For example,
            // IntSize(1080, 2340) becomes Size(1080f, 2340f). The tap offset is passed as
            // originInWindow.
            GoldenSparkleCenter.emit(
                originInWindow = offset,
                context = ctx,
                viewportSize = rootViewport.toSize(),
                intensity = SparkleIntensity.SUBTLE,
                layers = setOf(SparkleLayer.ROOT),
                reduceMotion = reduceMotion
            )
        }
        // The tick plays on decreases too; only the sparkle depends on the direction of the step.
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        client.stepQuickItem(item.id, newQty)
    }
}
