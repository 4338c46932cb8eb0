/*
 * Picks a new left/right item pair for the combo builder and moves two reel Animatables to them.
 * Lock flags decide which sides are re-rolled, and each roll avoids the item already shown and the
 * other side's pick when the list allows. With reduced motion the reels snap at once; otherwise a
 * coroutine stored in spinJob spins them forward by whole laps, updates the peek ids and fires
 * haptic ticks, then commits the item ids. isSpinning guards against a second spin until the job
 * clears it.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Picks the left and right menu items for the combo builder, then either snaps the reels
// to them or animates the unlocked reels to their targets.
private fun spinRandomPair(
    leftItems: List<MenuItemDto>,
    rightItems: List<MenuItemDto>,
    reduceMotion: Boolean,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    leftAnim: Animatable<Float, AnimationVector1D>,
    rightAnim: Animatable<Float, AnimationVector1D>,
    isSpinning: MutableState<Boolean>,
    leftLocked: MutableState<Boolean>,
    rightLocked: MutableState<Boolean>,
    client: Client,
    interacted: MutableState<Boolean>,
    leftItemId: MutableState<String?>,
    rightItemId: MutableState<String?>,
    spinDisplayLeftId: MutableState<String?>,
    spinDisplayRightId: MutableState<String?>,
    spinJob: MutableState<Job?>,
    context: Context,
    wheelCenter: MutableState<Offset>,
) {
        // Returns early while a spin is running, when both sides are locked, or when either list
        // is empty, so every choice below comes from a non-empty list.
        if (isSpinning.value || (leftLocked.value && rightLocked.value) || leftItems.isEmpty() || rightItems.isEmpty()) return
        markInteracted(client, interacted)

        // Only these snapshots pick the branch; the later steps read the lock states again.
        val rightLockedNow = rightLocked.value
        val leftLockedNow = leftLocked.value
        val leftChoice: MenuItemDto?
        val rightChoice: MenuItemDto?
        when {
            leftLockedNow && !rightLockedNow -> {
                // Lock the chosen item on the LEFT, only re-roll the right one.
                leftChoice = leftItems.firstOrNull { it.id == leftItemId.value }
                // Falls back in stages. For example, with right items [A, B], A on the left and B
                // showing on the right, the first pool is empty, the second gives B, and only an
                // empty list reaches the last stage.
                val rightPool = rightItems.filter { it.id != leftChoice?.id && it.id != rightItemId.value }
                rightChoice = rightPool.randomOrNull()
                    ?: rightItems.filter { it.id != leftChoice?.id }.randomOrNull()
                    ?: rightItems.randomOrNull()
            }
            !leftLockedNow && rightLockedNow -> {
                // Lock the chosen item on the RIGHT, only re-roll the left one.
                rightChoice = rightItems.firstOrNull { it.id == rightItemId.value }
                // Same fallback chain as the right side, with the roles swapped.
                val leftPool = leftItems.filter { it.id != rightChoice?.id && it.id != leftItemId.value }
                leftChoice = leftPool.randomOrNull()
                    ?: leftItems.filter { it.id != rightChoice?.id }.randomOrNull()
                    ?: leftItems.randomOrNull()
            }
            else -> {
                // Normal "shuffle both" tap — avoid the items you just had when possible,
                // and keep left/right from accidentally colliding.
                leftChoice = (leftItems.filter { it.id != leftItemId.value }.randomOrNull()
                    ?: leftItems.randomOrNull())
                // Left is rolled first, so the right reel can exclude it; if the right list holds
                // only that item, the last stage may still repeat it.
                rightChoice = rightItems.filter { it.id != leftChoice?.id && it.id != rightItemId.value }.randomOrNull()
                    ?: rightItems.filter { it.id != leftChoice?.id }.randomOrNull()
                    ?: rightItems.randomOrNull()
            }
        }

        // Reduced motion skips isSpinning, spinJob and the peek ids entirely; the ids are written
        // immediately and the reels jump to their index.
        if (reduceMotion) {
            if (!leftLocked.value && leftChoice != null) {
                leftItemId.value = leftChoice.id
                // The choice was taken from this list, so the index is never -1.
                val li = leftItems.indexOfFirst { it.id == leftChoice.id }
                scope.launch { leftAnim.snapTo(li.toFloat()) }
            }
            if (!rightLocked.value && rightChoice != null) {
                rightItemId.value = rightChoice.id
                val ri = rightItems.indexOfFirst { it.id == rightChoice.id }
                scope.launch { rightAnim.snapTo(ri.toFloat()) }
            }
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            return
        }

        // A reel with one item, or a locked one, is not animated; if neither qualifies, the
        // function returns without touching any state.
        val spinLeft = !leftLocked.value && leftItems.size > 1 && leftChoice != null
        val spinRight = !rightLocked.value && rightItems.size > 1 && rightChoice != null
        if (!spinLeft && !spinRight) return

        // Snapshot each reel's current position, rounded to a whole item; the spin
        // continues from there.
        val leftFrom = leftAnim.value.roundToInt().toFloat()
        val rightFrom = rightAnim.value.roundToInt().toFloat()

        // fullLaps is minExtra - fwd rounded up to a multiple of the size. With 5 items and fwd 2,
        // that gives ((8-2+4)/5)*5 = 10, so extra = 12 and the reel ends two places past a whole
        // number of laps. It always adds at least one lap.
        val leftStop = if (spinLeft && leftChoice != null) {
            val idx = leftItems.indexOfFirst { it.id == leftChoice.id }
            val fwd = forwardDelta(leftFrom, idx, leftItems.size)
            val minExtra = max(8, leftItems.size)
            val fullLaps = ((minExtra - fwd + leftItems.size - 1) / leftItems.size) * leftItems.size
            val extra = max(leftItems.size, fullLaps) + fwd
            leftFrom + extra
        } else leftFrom

        // The right reel runs longer when the left one spins too, so it stops second.
        val leftDur = 1150
        // These durations also set the haptic schedule and the peek estimates below.
        val rightDur = if (spinLeft) 1500 else 1200

        // Needs more travel than the left reel. For example, 5 items with fwd 0 give ((12+4)/5)*5
        // = 15 steps.
        val rightStop = if (spinRight && rightChoice != null) {
            val idx = rightItems.indexOfFirst { it.id == rightChoice.id }
            val fwd = forwardDelta(rightFrom, idx, rightItems.size)
            val minExtra = max(12, rightItems.size + 3)
            val fullLaps = ((minExtra - fwd + rightItems.size - 1) / rightItems.size) * rightItems.size
            val extra = max(rightItems.size, fullLaps) + fwd
            rightFrom + extra
        } else rightFrom

        // Set before the job starts, so taps during the spin hit the guard at the top.
        isSpinning.value = true
        // Seed the peek strip with each slot's starting item.
        spinDisplayLeftId.value = leftItemId.value
        spinDisplayRightId.value = rightItemId.value

        // Steep ease-out so the last few frames linger near the target.
        val stopEase = CubicBezierEasing(0.08f, 0.88f, 0.18f, 1.0f)

        // Cancels any earlier spin job so only one spin job at a time writes to the shared states.
        spinJob.value?.cancel()
        spinJob.value = scope.launch {
            // The animations run as children of spinJob, so cancelling it stops them too.
            val leftJob = if (spinLeft) launch { leftAnim.animateTo(leftStop, tween(leftDur, easing = stopEase)) } else null
            val rightJob = if (spinRight) launch { rightAnim.animateTo(rightStop, tween(rightDur, easing = stopEase)) } else null

            // A few eased haptic ticks across the spin. The pow gives an
            // ease-out: quick early rolling, slower near the stop.
            val totalDur = max(if (spinLeft) leftDur else 0, if (spinRight) rightDur else 0)
            // Each delay is measured from this start time rather than chained, so late wakeups are
            // absorbed and a tick that is already due fires at once.
            val start = System.currentTimeMillis()
            val steps = 8
            for (i in 1..steps) {
                val p = i.toDouble() / steps
                // For example, with totalDur 1500, tick 4 lands near 1500 * 0.5^1.85 ≈ 416 ms and
                // tick 8 at 1500 ms, so the ticks bunch up early.
                val tickAt = (totalDur * p.pow(1.85)).toLong()
                val delayNeeded = tickAt - (System.currentTimeMillis() - start)
                if (delayNeeded > 0) delay(delayNeeded)
                val now = (System.currentTimeMillis() - start).toFloat()
                // Update each slot's peek strip from an ease-out estimate of the
                // reel position; the shown item is the rounded position.
                if (spinLeft) {
                    // Clamping holds the estimate at the stop position once the shorter reel has
                    // finished.
                    val t = (now / leftDur).coerceIn(0f, 1f)
                    // A cubic ease-out stands in for the Bezier curve; at t = 0.5 it gives 0.875
                    // of the distance.
                    val eased = 1f - (1f - t).toDouble().pow(3.0).toFloat()
                    val pos = leftFrom + (leftStop - leftFrom) * eased
                    spinDisplayLeftId.value = leftItems[wrappedIndex(pos.roundToInt(), leftItems.size)].id
                }
                if (spinRight) {
                    val t = (now / rightDur).coerceIn(0f, 1f)
                    val eased = 1f - (1f - t).toDouble().pow(3.0).toFloat()
                    val pos = rightFrom + (rightStop - rightFrom) * eased
                    spinDisplayRightId.value = rightItems[wrappedIndex(pos.roundToInt(), rightItems.size)].id
                }
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }

            // Waiting for both animations means the ids change only after the reels have come to
            // rest.
            leftJob?.join()
            rightJob?.join()
            // Only reels that actually spun commit their pick, so a locked side keeps its id.
            if (spinLeft) leftChoice?.let { leftItemId.value = it.id }
            if (spinRight) rightChoice?.let { rightItemId.value = it.id }
            // Clearing the peek ids and the flag hands display back to the committed ids and
            // re-enables spinning.
            spinDisplayLeftId.value = null
            spinDisplayRightId.value = null
            isSpinning.value = false

            // Landing sparkle at the wheel once the picks settle in.
            GoldenSparkleCenter.emit(
                center = wheelCenter.value,
                context = context,
                intensity = SparkleIntensity.RICH,
                layers = setOf(SparkleLayer.SHEET),
                haptic = false,
                reduceMotion = reduceMotion,
            )
        }
}
