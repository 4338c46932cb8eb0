/*
 * Jumps the right wheel's animated value straight to a given position without animating. It is
 * shaped as a coroutine block for launching.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

class RightWheelSnapTo(
    private val rightAnim: Animatable<Float, AnimationVector1D>,
    private val next: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        rightAnim.snapTo(next)
    }
}
