/*
 * Handles vertical drags on the right wheel. Drag events move rightAnim, whose value is a
 * fractional item position in item units, and update rightItemId each time the nearest whole
 * position changes. When the drag ends, the handler commits a projected final item and animates
 * the wheel to settle on it. The shared MutableState flags decide whether dragging is allowed at
 * all. The haptic, client and coroutine scope come from the caller.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal class RightWheelDragHandler(
    private val rightCandidates: List<MenuItemDto>,
    private val rightAnim: Animatable<Float, AnimationVector1D>,
    private val rightLocked: MutableState<Boolean>,
    private val isSpinning: MutableState<Boolean>,
    private val client: Client,
    private val hasInteracted: MutableState<Boolean>,
    private val wheelPx: Float,
    private val scope: CoroutineScope,
    private val rightItemId: MutableState<String?>,
    private val haptic: HapticFeedback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // These guards are read once, when the handler starts, not on each gesture. With zero or
        // one candidate there is nothing to scroll to.
        if (rightLocked.value || isSpinning.value || rightCandidates.size <= 1) return
        var accumulatedDrag = 0f
        // Tracks the last whole position that was reported, so the item id and haptic feedback
        // change only when the wheel crosses into a new item.
        var gestureStartIndex = rightAnim.value.roundToInt()
        detectVerticalDragGestures(
            onDragStart = {
                markInteracted(client, hasInteracted)
                accumulatedDrag = 0f
                gestureStartIndex = rightAnim.value.roundToInt()
            },
            onDragEnd = {
                // Fling momentum from the whole drag, capped at three items either way
                val boost = (-accumulatedDrag / wheelPx * 0.35f).coerceIn(-3f, 3f)
                val projected = (rightAnim.value + boost).roundToInt()
                val committedId =
                    rightCandidates[wrappedIndex(projected, rightCandidates.size)].id
                rightItemId.value = committedId
                scope.launch { rightAnim.animateTo(projected.toFloat()) }
            },
            onVerticalDrag = { _, dragAmount ->
                accumulatedDrag += dragAmount
                val targetIndex = rightAnim.value - (dragAmount / wheelPx)
                scope.launch { rightAnim.snapTo(targetIndex) }
                val nearIndex = targetIndex.roundToInt()
                if (nearIndex != gestureStartIndex) {
                    // Resetting the baseline here makes the update fire once per item crossed, not
                    // on every drag event.
                    gestureStartIndex = nearIndex
                    val candidate =
                        rightCandidates[wrappedIndex(nearIndex, rightCandidates.size)]
                    // The raw rounded position can go past the list bounds, so it is passed
                    // through wrappedIndex before indexing rightCandidates.
                    rightItemId.value = candidate.id
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
            },
        )

    }
}
