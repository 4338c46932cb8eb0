/*
 * Packages everything that spinRandomPair needs into one object that implements () -> Unit.
 * Calling it with no arguments runs the spin. The candidate lists, animators, lock and spin flags,
 * the selected and displayed item ids, the job holder and the wheel centre are all captured at
 * construction. The MutableState values are shared references, so the call reads and writes
 * whatever state the caller currently holds. Plain values such as reduceMotion and the candidate
 * lists are fixed for the life of this instance.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SpinRandomPairAction(
    private val leftCandidates: List<MenuItemDto>,
    private val rightCandidates: List<MenuItemDto>,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val haptic: HapticFeedback,
    private val leftAnim: Animatable<Float, AnimationVector1D>,
    private val rightAnim: Animatable<Float, AnimationVector1D>,
    private val isSpinning: MutableState<Boolean>,
    private val leftLocked: MutableState<Boolean>,
    private val rightLocked: MutableState<Boolean>,
    private val client: Client,
    private val hasInteracted: MutableState<Boolean>,
    private val leftItemId: MutableState<String?>,
    private val rightItemId: MutableState<String?>,
    private val spinDisplayLeftId: MutableState<String?>,
    private val spinDisplayRightId: MutableState<String?>,
    private val spinJob: MutableState<Job?>,
    private val context: Context,
    private val wheelCenter: MutableState<Offset>,
) : () -> Unit {
    /**
     * Forwards every field, in the order that spinRandomPair's parameters expect.
     */
    override fun invoke() {
        spinRandomPair(
            leftCandidates, rightCandidates, reduceMotion, scope, haptic, leftAnim, rightAnim,
            isSpinning, leftLocked, rightLocked, client, hasInteracted, leftItemId, rightItemId,
            spinDisplayLeftId, spinDisplayRightId, spinJob, context, wheelCenter
        )
    }
}
