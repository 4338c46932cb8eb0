/*
 * Drives the right-hand Animatable to its target over rightMs milliseconds with the shared easing,
 * from inside a coroutine.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal class SlotRightAnimation(
  private val rightAnim: Animatable<Float, AnimationVector1D>,
  private val rightTarget: Float,
  private val rightMs: Int,
  private val slotEasing: CubicBezierEasing,
) {
  suspend fun animate() {
    // Suspends until the animation ends at rightTarget.
    rightAnim.animateTo(rightTarget, tween(rightMs, easing = slotEasing))
  }
}
