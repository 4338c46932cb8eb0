/*
 * Drives one Animatable to a fixed target over a fixed number of milliseconds with the given
 * easing, from inside a coroutine.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal class SlotLeftAnimation(
  private val leftAnim: Animatable<Float, AnimationVector1D>,
  private val leftTarget: Float,
  private val leftMs: Int,
  private val slotEasing: CubicBezierEasing,
) {
  suspend fun animate() {
    // Suspends until the animation ends at leftTarget.
    leftAnim.animateTo(leftTarget, tween(leftMs, easing = slotEasing))
  }
}
