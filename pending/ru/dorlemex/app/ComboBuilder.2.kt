/*
 * Drives a two-half combo wheel picker. Small accessors read and write Compose state holders.
 * Index helpers turn a wheel's float position into a slot and a step count. swapHalves exchanges
 * the two halves' picks, spun flags and per-slot modifier quantities, then spins each wheel to its
 * new item. All state flows through the MutableState holders and the SnapshotStateMap the caller
 * passes in, so these must be the same objects the UI reads.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private fun labelText(labelState: MutableState<String>) = labelState.value

private fun firstId(firstIdState: MutableState<String?>) = firstIdState.value

private fun secondId(secondIdState: MutableState<String?>) = secondIdState.value

private fun isFirstSpun(firstState: MutableState<Boolean>) = firstState.value

private fun setFirstSpun(firstState: MutableState<Boolean>, v: Boolean) { firstState.value = v }

private fun isSecondSpun(secondState: MutableState<Boolean>) = secondState.value

private fun setSecondSpun(secondState: MutableState<Boolean>, v: Boolean) { secondState.value = v }

private fun isBusy(busyState: MutableState<Boolean>) = busyState.value

private fun setBusy(busyState: MutableState<Boolean>, v: Boolean) { busyState.value = v }

private fun pendingId(pendingIdState: MutableState<String?>) = pendingIdState.value

private fun otherPendingId(otherPendingIdState: MutableState<String?>) = otherPendingIdState.value

private fun spinJob(spinJobState: MutableState<Job?>) = spinJobState.value

private fun isInteracted(state: MutableState<Boolean>) = state.value

private fun setInteracted(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun selectedSlot(state: MutableState<Int?>) = state.value

private fun detailItem(state: MutableState<MenuItemDto?>) = state.value

private fun wheelPosition(state: MutableIntState) = state.intValue

private fun isAnchorShown(state: MutableState<Boolean>) = state.value

private fun setAnchorShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun anchorOffset(state: MutableState<Offset>) = state.value

private fun setAnchorOffset(state: MutableState<Offset>, v: Offset) { state.value = v }

private fun anchorSize(state: MutableState<Size>) = state.value

private fun setAnchorSize(state: MutableState<Size>, v: Size) { state.value = v }

/**
 * Sets the flag and writes "wheelInteracted" to client.cache only on the first call; while the
 * flag stays true, later calls do nothing.
 */
fun markInteracted(client: Client, state: MutableState<Boolean>) {
    if (!isInteracted(state)) {
        setInteracted(state, true)
        client.cache.edit().putBoolean("wheelInteracted", true).apply()
    }
}

/** Normalize an integer to [0, n). */
private fun wrappedIndex(value: Int, n: Int): Int {
    if (n <= 0) return 0
    // Kotlin's % keeps the dividend's sign, so value -1 with n 5 gives -1, which the next line
    // corrects to 4.
    val m = value % n
    return if (m < 0) m + n else m
}

/** Smallest signed delta (0..±n/2) from the slot under `position` to `target`. */
private fun shortestDelta(position: Float, target: Int, n: Int): Int {
    if (n <= 0) return 0
    // The slot nearest the position, e.g. position 6.6 with n 5 rounds to 7 and wraps to 2.
    val landed = wrappedIndex(position.roundToInt(), n)
    // Adding n keeps d non-negative because both indices are in [0, n), e.g. target 0, landed 2, n
    // 5 gives 3.
    val d = (target - landed + n) % n
    // With d 3 and n 5, 3 > 2, so this returns -2 and the wheel goes back two slots; for even n, a
    // tie of exactly n/2 stays positive.
    return if (d > n / 2) d - n else d
}

/** Forward steps from the slot under `position` to `target`: 1..n, a full turn when already there (0 if n <= 0). */
private fun forwardDelta(position: Float, target: Int, n: Int): Int {
    if (n <= 0) return 0
    val landed = wrappedIndex(position.roundToInt(), n)
    val d = (target - landed + n) % n
    // A zero distance means the wheel already shows the target, so a full forward turn of n steps
    // is returned instead of no motion.
    return if (d == 0) n else d
}

/**
 * Modifier ids in the map that the item doesn't offer are dropped, zero or missing quantities are
 * skipped, and the result follows availableModifiers order.
 */
private fun picksFor(modifiers: SnapshotStateMap<Int, Map<String, Int>>, slotIndex: Int, menuItem: MenuItemDto): List<SelectedModifier> {
    val qtys = modifiers[slotIndex] ?: emptyMap()
    return menuItem.availableModifiers.mapNotNull { mod ->
        val q = qtys[mod.id] ?: 0
        if (q > 0) SelectedModifier(mod.id, mod.name, mod.price, q) else null
    }
}

/** Sets the picked id of one half and spins that half's wheel the shortest way to it. */
private fun spinHalfTo(
    halfItems: List<MenuItemDto>, otherItems: List<MenuItemDto>,
    halfPos: Animatable<Float, AnimationVector1D>, otherPos: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    firstId: MutableState<String?>, secondId: MutableState<String?>,
    reduceMotion: Boolean, which: Boolean, toward: String,
) {
    val items = if (which) halfItems else otherItems
    val target = items.indexOfFirst { it.id == toward }
    // An id missing from this half's list leaves both the pick and the wheel unchanged.
    if (target < 0) return
    val current = if (which) halfPos else otherPos
    val signed = shortestDelta(current.value, target, items.size)
    // Builds on the unwrapped rounded position so the wheel keeps counting turns, e.g. position
    // 7.0 with delta -2 gives 5.
    val finalPos = current.value.roundToInt() + signed
    // The id changes at once, before the animation below even starts.
    if (which) setFirstId(firstId, toward) else setSecondId(secondId, toward)
    // launch returns immediately, so both halves' wheels move at the same time.
    scope.launch {
        if (reduceMotion) current.snapTo(finalPos.toFloat())
        else current.animateTo(finalPos.toFloat(), spring(dampingRatio = 0.82f, stiffness = 320f))
    }
}

/** Swaps the two halves: their picks, spun flags and modifier choices. */
internal fun swapHalves(
    slots: List<ComboSlotDto>,
    modifiers: SnapshotStateMap<Int, Map<String, Int>>,
    haptic: HapticFeedback,
    firstState: MutableState<String?>, secondState: MutableState<String?>,
    busyState: MutableState<Boolean>, client: Client,
    interactedState: MutableState<Boolean>,
    firstSpunState: MutableState<Boolean>, secondSpunState: MutableState<Boolean>,
    firstItems: List<MenuItemDto>, secondItems: List<MenuItemDto>,
    firstPos: Animatable<Float, AnimationVector1D>, secondPos: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope, reduceMotion: Boolean,
) {
    // Returns silently unless both halves have a pick and no spin is busy.
    val first = firstId(firstState) ?: return
    val second = secondId(secondState) ?: return
    if (isBusy(busyState)) return
    markInteracted(client, interactedState)
    // Keeps the first flag because the next line overwrites it.
    val s = isFirstSpun(firstSpunState)
    setFirstSpun(firstSpunState, isSecondSpun(secondSpunState))
    setSecondSpun(secondSpunState, s)
    // Needs at least two slots; fewer throws IndexOutOfBoundsException.
    val iA = slots[0].slotIndex
    val iB = slots[1].slotIndex
    val qA = modifiers[iA]
    val qB = modifiers[iB]
    // A half with no entry moves as a removal, so the other side ends up with no entry either
    // rather than a stale one.
    if (qB != null) modifiers[iA] = qB else modifiers.remove(iA)
    if (qA != null) modifiers[iB] = qA else modifiers.remove(iB)
    // Each half spins to the other half's previous pick.
    spinHalfTo(firstItems, secondItems, firstPos, secondPos, scope, firstState, secondState, reduceMotion, which = true, toward = second)
    // Uses the first id captured at the start, since the call above has already replaced it in
    // firstState.
    spinHalfTo(firstItems, secondItems, firstPos, secondPos, scope, firstState, secondState, reduceMotion, which = false, toward = first)
    // Fires even if spinHalfTo returned early because a half's list lacks the swapped id.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
