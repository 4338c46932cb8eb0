/*
 * Turns vertical drags into movement of the left wheel, whose animated value is a fractional item
 * index. While the finger moves, the value snaps along with it. Each time it crosses to a new
 * whole index, the selected item id updates and a haptic tick fires. On release it carries on a
 * few items and springs to a whole index, setting the id before the spring starts.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class LeftWheelDragHandler(
    private val leftCandidates: List<MenuItemDto>,
    private val leftAnim: Animatable<Float, AnimationVector1D>,
    private val leftLocked: MutableState<Boolean>,
    private val isSpinning: MutableState<Boolean>,
    private val client: Client,
    private val hasInteracted: MutableState<Boolean>,
    private val wheelPx: Float,
    private val scope: CoroutineScope,
    private val leftItemId: MutableState<String?>,
    private val haptic: HapticFeedback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Checked once when the handler starts. A locked or spinning wheel, or one with a single
        // candidate, gets no drag detector.
        if (leftLocked.value || isSpinning.value || leftCandidates.size <= 1) return
        // Last whole index already reported, so the id and the haptic tick change only on
        // crossing.
        var lastIndex = leftAnim.value.roundToInt()
        var dragAccum = 0f
        detectVerticalDragGestures(
            onDragStart = {
                markInteracted(client, hasInteracted)
                dragAccum = 0f
                lastIndex = leftAnim.value.roundToInt()
            },
            onDragEnd = {
                // Carry the drag on by a few items, at most three, then settle on a whole index
                val flingSteps = (-dragAccum / wheelPx * 0.35f).coerceIn(-3f, 3f)
                val target = (leftAnim.value + flingSteps).roundToInt().toFloat()
                leftItemId.value = leftCandidates[wrappedIndex(target.roundToInt(), leftCandidates.size)].id
                scope.launch {
                    // Launched because onDragEnd cannot suspend.
                    leftAnim.animateTo(target, animationSpec = spring(dampingRatio = 0.82f, stiffness = 340f))
                }
            },
            onVerticalDrag = { _, dragAmount ->
                dragAccum += dragAmount
                val next = leftAnim.value - (dragAmount / wheelPx)
                scope.launch { leftAnim.snapTo(next) }
                val nearest = next.roundToInt()
                if (nearest != lastIndex) {
                    lastIndex = nearest
                    leftItemId.value = leftCandidates[wrappedIndex(nearest, leftCandidates.size)].id
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
            },
        )
    }
}
