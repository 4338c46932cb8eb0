/*
 * Handles a quantity change for one item at a touch offset. It compares newQty with the client's
 * current quantity and emits a subtle root-layer sparkle only for increases. It then plays haptic
 * feedback and asks the client to step the item to newQty.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class CatalogStepQuickItem12(
    private val client: Client,
    private val item: MenuItemDto,
    private val context: Context,
    private val rootViewport: Long,
    private val reduceMotion: Boolean,
    private val haptic: HapticFeedback
) : Function2<Int, Offset, Unit> {
    override fun invoke(newQty: Int, offset: Offset) {
        // Sparkle only when newQty is above the current quantity, for example 3 against 2. Equal or
        // lower values skip it.
        if (newQty > client.quantityOfItem(item.id)) {
            ru.dorlemex.app.GoldenSparkleCenter.emit(
                offset = offset,
                context = context,
                viewport = rootViewport,
                intensity = ru.dorlemex.app.SparkleIntensity.SUBTLE,
                layers = setOf(ru.dorlemex.app.SparkleLayer.ROOT),
                reduceMotion = reduceMotion
            )
        }
        // Haptic feedback plays on every call, including decreases and unchanged quantities.
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // This runs after the comparison above, so quantityOfItem read the quantity from before
        // this step.
        client.stepQuickItem(item.id, newQty)
    }
}
