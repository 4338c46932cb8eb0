/*
 * Packages the state that swapHalves needs into a no-argument callable, so it can be passed
 * wherever a () -> Unit callback is accepted. Slots, the modifiers map, selected ids, lock and
 * spin flags, candidates, animators and the scope are captured at construction. The MutableState
 * values and the SnapshotStateMap are shared with the caller, so changes made through them are
 * seen by both sides. Plain values such as reduceMotion stay as they were when this instance was
 * built.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class SwapHalvesAction(
    private val slots: List<ComboSlotDto>,
    private val modifiersBySlot: SnapshotStateMap<Int, Map<String, Int>>,
    private val haptic: HapticFeedback,
    private val leftItemId: MutableState<String?>,
    private val rightItemId: MutableState<String?>,
    private val isSpinning: MutableState<Boolean>,
    private val client: Client,
    private val hasInteracted: MutableState<Boolean>,
    private val leftLocked: MutableState<Boolean>,
    private val rightLocked: MutableState<Boolean>,
    private val leftCandidates: List<MenuItemDto>,
    private val rightCandidates: List<MenuItemDto>,
    private val leftAnim: Animatable<Float, AnimationVector1D>,
    private val rightAnim: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val reduceMotion: Boolean,
) : () -> Unit {
    /**
     * Each invocation forwards all captured fields to swapHalves, in the order of its parameters.
     */
    override fun invoke() {
        swapHalves(
            slots, modifiersBySlot, haptic, leftItemId, rightItemId, isSpinning, client,
            hasInteracted, leftLocked, rightLocked, leftCandidates, rightCandidates,
            leftAnim, rightAnim, scope, reduceMotion
        )
    }
}
