/*
 * Springs the right wheel's animated value to a fixed target, with the same damping and stiffness
 * as the left wheel's settle, suspending until it ends.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

class RightWheelAnimateTo(
    private val rightAnim: Animatable<Float, AnimationVector1D>,
    private val target: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        rightAnim.animateTo(target, animationSpec = spring(dampingRatio = 0.82f, stiffness = 340f))
    }
}
