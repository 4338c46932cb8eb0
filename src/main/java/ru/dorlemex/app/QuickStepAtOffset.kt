package ru.dorlemex.app

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlin.collections.setOf

internal class QuickStepAtOffset(
    client: Client,
    item: MenuItemDto,
    ctx: Context,
    rootViewport: IntSize,
    reduceMotion: Boolean,
    haptic: HapticFeedback,
) : (Int, Offset) -> Unit {
    private val client = client
private val item = item
    private val ctx = ctx
    private val rootViewport = rootViewport
    private val reduceMotion = reduceMotion
    private val haptic = haptic

    /**
     * newQty is checked against the quantity before stepQuickItem runs, so the check sees the count
     * before this step.
     */
    override fun invoke(newQty: Int, offset: androidx.compose.ui.geometry.Offset) {
        // Искры только при увеличении количества
        if (newQty > client.quantityOfItem(item.id)) {
            GoldenSparkleCenter.emit(
                originInWindow = offset,
                context = ctx,
                viewportSize = rootViewport.toSize(),
                intensity = SparkleIntensity.SUBTLE,
                layers = setOf(SparkleLayer.ROOT),
                reduceMotion = reduceMotion
            )
        }
        // The haptic fires on every call, decreases included. The quantity changes last, after the
        // sparkle check has read it.
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        client.stepQuickItem(item.id, newQty)
    }
}
