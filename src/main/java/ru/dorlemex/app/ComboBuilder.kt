/*
 * Builds a combo in a bottom sheet and adds it to the cart through the client. When the rule has
 * exactly two slots, two kinetic drums pick the halves: the committed ids leftSelectedId and
 * rightSelectedId, the Animatable rotations and a spin job together choose them, and a running
 * spin only changes the display ids. Otherwise each slot is a tappable card that steps through its
 * candidates, stored in picksSnapshot. Both paths end in one list of selections, which feeds
 * validity, price, the savings line and the add call. Modifier picks live in one map keyed by slot
 * and item, shared by the summary labels, the modifier sheet and the submitted parts.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import coil.Coil
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Bottom sheet that builds a combo: two kinetic drums when the rule has two slots,
// otherwise one pick per slot, with price, nutrition and modifier sheets.
@Composable
fun ComboBuilderSheet(rule: ComboRuleDto, client: Client, onDismiss: () -> Unit) {
    // Screen-wide values read once per composition; scope runs the spin and the add call, so they
    // are cancelled with the sheet.
    val palette = MobilePalette.current
    val haptic = LocalHapticFeedback.current
    val reduceMotion = rememberReduceMotion()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val context = LocalContext.current
    // orderedSlots and sizeOptions are remembered per rule (and menu), so recompositions reuse the
    // same lists and the effect keys below stay stable.
    val slots = remember(rule) { rule.orderedSlots }
    val menu = client.menu
    val sizes = remember(rule, menu) { client.sizeOptions(rule) }
    // The default size is the first option whose name contains "30", else the first option, else
    // an empty string; an empty size turns off the size filter on the candidate lists below.
    val sizeState = remember(rule.id, sizes) { mutableStateOf(sizes.firstOrNull { it.contains("30") } ?: sizes.firstOrNull().orEmpty()) }
    val selectedSize by sizeState
    // Exactly two slots switches the sheet to the two drums; any other slot count uses the
    // per-slot lists.
    val halves = slots.size == 2
    // Recomputed when the size changes, so a half that has no variant in the chosen size drops out
    // of the wheel; outside the two-slot case the list stays empty.
    val leftOptions = remember(rule.id, selectedSize, menu) {
        if (halves) client.candidates(slots[0], rule).filter { selectedSize.isEmpty() || it.sizeNamed(selectedSize) != null } else emptyList()
    }
    val rightOptions = remember(rule.id, selectedSize, menu) {
        if (halves) client.candidates(slots[1], rule).filter { selectedSize.isEmpty() || it.sizeNamed(selectedSize) != null } else emptyList()
    }
    // Committed choices: only these feed the selections, price and submission, unlike the spin
    // display ids that follow the animation.
    val leftPicked = remember(rule.id) { mutableStateOf<String?>(null) }
    val rightPicked = remember(rule.id) { mutableStateOf<String?>(null) }
    var leftSelectedId by leftPicked
    var rightSelectedId by rightPicked
    // Rotation counts whole steps through the options and may grow past the list size;
    // wrappedIndex maps it back to a list position.
    val leftRotation = remember { Animatable(0f) }
    val rightRotation = remember { Animatable(0f) }
    val leftLockedState = remember(rule.id) { mutableStateOf(false) }
    val rightLockedState = remember(rule.id) { mutableStateOf(false) }
    var leftLocked by leftLockedState
    var rightLocked by rightLockedState
    val spinning = remember { mutableStateOf(false) }
    var isSpinning by spinning
    val spinDisplayLeft = remember { mutableStateOf<String?>(null) }
    val spinDisplayRight = remember { mutableStateOf<String?>(null) }
    var spinDisplayLeftId by spinDisplayLeft
    var spinDisplayRightId by spinDisplayRight
    // Held so a new spin, an option change or leaving the sheet can cancel the running animation.
    val spinJobState = remember { mutableStateOf<Job?>(null) }
    val spinJob by spinJobState
    // Read from the client cache, so once the wheel has been used the guide stays hidden in later
    // sheets too.
    val wheelInteracted = remember { mutableStateOf(client.cache.getBoolean("wheelInteracted", false)) }
    // Remembered per rule only, so modifier picks survive a size change: slot index to modifier
    // quantities by modifier id.
    val picks = remember(rule.id) { mutableStateMapOf<Int, Map<String, Int>>() }
    val modifierSlot = remember { mutableStateOf<Int?>(null) }
    val detail = remember { mutableStateOf<MenuItemDto?>(null) }
    val quantityState = remember(rule.id) { mutableIntStateOf(1) }
    val quantity by quantityState
    val submitting = remember { mutableStateOf(false) }
    val wheelCenter = remember { mutableStateOf(Offset.Zero) }
    val stageSize = remember { mutableStateOf(IntSize.Zero) }
    val wheelAlpha = remember { mutableFloatStateOf(1f) }
    val search = remember(rule.id) { mutableStateOf("") }
    // Keyed by size as well, so switching the size clears every per-slot choice in the non-halves
    // layout.
    val picksSnapshot = remember(rule.id, selectedSize) { mutableStateMapOf<Int, MenuItemDto>() }

    // Runs again whenever either option list changes (size switch or new menu). It stops any spin
    // first, because indexes captured by the old spin would point into the old lists.
    LaunchedEffect(leftOptions, rightOptions) {
        if (halves) {
            spinJob?.cancel()
            isSpinning = false
            spinDisplayLeftId = null
            spinDisplayRightId = null

            // A choice that is still offered keeps its item, and the wheel snaps to its new index;
            // otherwise the first option is chosen and the lock is cleared.
            val leftIndex = leftOptions.indexOfFirst { it.id == leftSelectedId }
            if (leftIndex >= 0) {
                leftRotation.snapTo(leftIndex.toFloat())
            } else if (leftOptions.isNotEmpty()) {
                leftSelectedId = leftOptions[0].id
                leftRotation.snapTo(0f)
                leftLocked = false
            }

            // Same rule for the right side; the fallback sees the left id already settled above,
            // so it can avoid repeating it.
            val rightIndex = rightOptions.indexOfFirst { it.id == rightSelectedId }
            if (rightIndex >= 0) {
                rightRotation.snapTo(rightIndex.toFloat())
            } else if (rightOptions.isNotEmpty()) {
                // Prefer a right half that differs from the left one.
                val right = rightOptions.indexOfFirst { it.id != leftSelectedId }.takeIf { it >= 0 } ?: 0
                rightSelectedId = rightOptions[right].id
                rightRotation.snapTo(right.toFloat())
                rightLocked = false
            }

            // Warm the image cache: neighbours of the current positions first, then every candidate.
            val urls = LinkedHashSet<String>()
            // Read after snapping, so the nearby-first order centres on the positions that are
            // actually shown.
            val leftCenter = leftRotation.value.roundToInt()
            val rightCenter = rightRotation.value.roundToInt()
            // Offsets 0, 1, -1, 2, -2 queue the shown image and two on each side first; the
            // LinkedHashSet keeps that order and drops repeated URLs.
            for (offset in listOf(0, 1, -1, 2, -2)) {
                if (leftOptions.isNotEmpty()) {
                    leftOptions[wrappedIndex(leftCenter + offset, leftOptions.size)].secureImageUrl?.let { urls.add(it) }
                }
                if (rightOptions.isNotEmpty()) {
                    rightOptions[wrappedIndex(offset + rightCenter, rightOptions.size)].secureImageUrl?.let { urls.add(it) }
                }
            }
            for (item in leftOptions + rightOptions) {
                item.secureImageUrl?.let { urls.add(it) }
            }
            val loader = Coil.imageLoader(context)
            // Requests are decoded at a fixed pixel size derived from 228dp times 2.5, and both
            // memory and disk caches are enabled.
            val imageSizePx = with(density) { (228.dp * 2.5f).roundToPx() }
            for (url in urls) {
                loader.enqueue(
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(imageSizePx)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .build()
                )
            }
        }
    }

    // Cancels a spin still running when the sheet leaves composition.
    DisposableEffect(Unit) { SpinJobDisposable(spinJobState) }

    // While spinning, the cards show the id the animation is passing over, falling back to the
    // committed id before the first frame.
    val leftSelected = if (isSpinning) spinDisplayLeftId ?: leftSelectedId else leftSelectedId
    val rightSelected = if (isSpinning) spinDisplayRightId ?: rightSelectedId else rightSelectedId
    val leftItem = leftOptions.firstOrNull { it.id == leftSelected }
    val rightItem = rightOptions.firstOrNull { it.id == rightSelected }
    // Selections use committed ids, not display ids, so price and validity don't flicker during a
    // spin. An item without a variant in the selected size gives no selection.
    val selections = if (halves) {
        listOfNotNull(
            leftOptions.firstOrNull { it.id == leftSelectedId }?.let { item ->
                item.sizeNamed(selectedSize)?.let { ComboPartSelection(slots[0].slotIndex, item.id, item.name, item.secureImageUrl, it.price, picksFor(picks, slots[0].slotIndex, item)) }
            },
            rightOptions.firstOrNull { it.id == rightSelectedId }?.let { item ->
                val size = item.sizeNamed(selectedSize)
                size?.let { ComboPartSelection(slots[1].slotIndex, item.id, item.name, item.secureImageUrl, it.price, picksFor(picks, slots[1].slotIndex, item)) }
            }
        )
    } else {
        // In the list layout, only slots with a stored pick contribute; the id is looked up again
        // among the slot's current candidates and must still have the selected size.
        slots.mapNotNull { slot ->
            val itemId = picksSnapshot[slot.slotIndex]?.id ?: return@mapNotNull null
            client.candidates(slot, rule).firstOrNull { it.id == itemId }?.let { item ->
                item.sizeNamed(selectedSize)?.let { ComboPartSelection(slot.slotIndex, item.id, item.name, item.secureImageUrl, it.price, picksFor(picks, slot.slotIndex, item)) }
            }
        }
    }
    // Validity depends only on how many parts resolved; for example, a two-slot rule with
    // minFilledParts 2 is invalid while either half lacks the selected size.
    val valid = selections.size in rule.minFilledParts..rule.maxFilledParts
    val unitPrice = if (valid) PricingCalculator.comboUnitPrice(rule.pricingStrategy, rule.fixedPrice, selections) else null
    // Quantity is never below 1, so the total is unitPrice times quantity, or
    // null when the combo is invalid.
    val total = unitPrice?.multiply(BigDecimal(quantity))
    // Only for fixed pricing: the sum of the parts' base-size prices minus the fixed price, kept
    // only when positive; for example, 450 + 520 - 799 gives 171, while a sum below 799 shows
    // nothing.
    val fixedEconomy = if (rule.pricingStrategy == PricingStrategy.FIXED && rule.fixedPrice != null && valid) {
        selections.fold(BigDecimal.ZERO) { acc, selection -> acc + selection.baseSizePrice }
            .minus(rule.fixedPrice)
            .takeIf { it > BigDecimal.ZERO }
    } else null
    // Joins the displayed half names with " + ", so it follows the spin; with no halves found it
    // falls back to the rule name.
    val name = if (halves) listOfNotNull(leftItem?.name, rightItem?.name).joinToString(" + ").ifEmpty { rule.name } else rule.name
    // Average of the two halves' calories rounded half-up to whole numbers; for example, 250 and
    // 271 give 521 / 2 = 260.5, shown as 261.
    val nutrition = if (halves && leftItem?.calories != null && rightItem?.calories != null) {
        leftItem.calories.plus(rightItem.calories).divide(BigDecimal(2), 0, RoundingMode.HALF_UP).let { "~${NutritionFormat.format(it)} ккал / 100 г" }
    } else null
    // Flags both cards when the committed halves are the same item, but never during a spin.
    val sameHalf = halves && !isSpinning && leftSelectedId != null && leftSelectedId == rightSelectedId
    // One drum step per third of the wheel's diameter of vertical drag.
    val wheelPx = with(density) { 76.dp.toPx() }
    // A tap in a quick picker (or a search hit) turns that half's drum to the dish.
    val pickLeft: (String) -> Unit = { id -> spinFirstHalfTo(haptic, client, wheelInteracted, leftOptions, rightOptions, leftRotation, rightRotation, scope, leftPicked, rightPicked, reduceMotion, id) }
    val pickRight: (String) -> Unit = { id -> spinSecondHalfTo(haptic, client, wheelInteracted, leftOptions, rightOptions, leftRotation, rightRotation, scope, leftPicked, rightPicked, reduceMotion, id) }
    // Price difference the dish would make in its half, against the current price.
    val leftPriceOf: (MenuItemDto) -> BigDecimal = { item -> unitPrice?.let { firstHalfPriceDelta(slots, it, selections, rule, sizeState, item) } ?: BigDecimal.ZERO }
    val rightPriceOf: (MenuItemDto) -> BigDecimal = { item -> unitPrice?.let { secondHalfPriceDelta(slots, it, selections, rule, sizeState, item) } ?: BigDecimal.ZERO }

    // The bottom bar holds the quantity and the add button with the unit price.
    AppBottomSheet(
        title = rule.name,
        onDismiss = onDismiss,
        bottomBar = {
            ComboBuilderBottomBar(quantityState, valid, selections, client, sizeState, haptic, context, reduceMotion, rule, scope, onDismiss, spinning, submitting, wheelCenter, unitPrice)
        }
    ) {
        ComboBuilderSheetContent(
            stageSize, sizes, fixedEconomy, palette, halves, isSpinning, slots, leftOptions, sizeState, rule, client, rightOptions,
            leftRotation, rightRotation, leftPicked, rightPicked, reduceMotion, haptic, name, nutrition ?: rule.description,
            leftLockedState, rightLockedState, spinning, wheelCenter, wheelAlpha, wheelInteracted, leftItem, rightItem,
            detail, modifierSlot, picksSnapshot, { slotIndex, item -> picksFor(picks, slotIndex, item) }, leftPriceOf, rightPriceOf,
            pickLeft, pickRight,
            LeftWheelDragHandler(leftOptions, leftRotation, leftLockedState, spinning, client, wheelInteracted, wheelPx, scope, leftPicked, haptic),
            RightWheelDragHandler(rightOptions, rightRotation, rightLockedState, spinning, client, wheelInteracted, wheelPx, scope, rightPicked, haptic),
            {
                // Back to the first dishes, both halves unlocked and without modifiers.
                leftLocked = false
                rightLocked = false
                picks.clear()
                leftOptions.firstOrNull()?.let { pickLeft(it.id) }
                rightOptions.firstOrNull { it.id != leftOptions.firstOrNull()?.id }?.let { pickRight(it.id) }
            },
            SpinRandomPairAction(
                leftOptions, rightOptions, reduceMotion, scope, haptic, leftRotation, rightRotation, spinning, leftLockedState, rightLockedState,
                client, wheelInteracted, leftPicked, rightPicked, spinDisplayLeft, spinDisplayRight, spinJobState, context, wheelCenter
            ),
        )
        if (halves) {
            val bothLocked = leftLocked && rightLocked
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                MobileSecondaryButton(
                    SwapHalvesAction(slots, picks, haptic, leftPicked, rightPicked, spinning, client, wheelInteracted, leftLockedState, rightLockedState, leftOptions, rightOptions, leftRotation, rightRotation, scope, reduceMotion),
                    Modifier.weight(1f), !isSpinning, 44.dp
                ) { SwapButtonContent(palette) }
                MobileSecondaryButton(
                    SpinRandomPairAction(
                        leftOptions, rightOptions, reduceMotion, scope, haptic, leftRotation, rightRotation, spinning, leftLockedState, rightLockedState,
                        client, wheelInteracted, leftPicked, rightPicked, spinDisplayLeft, spinDisplayRight, spinJobState, context, wheelCenter
                    ),
                    Modifier.weight(1f), !isSpinning && !bothLocked, 44.dp
                ) { RandomPairButtonContent(bothLocked, palette, spinning) }
            }
            AnimatedVisibility(visible = sameHalf) { SameHalvesNotice(leftItem) }
            // Search through both halves' dishes; a hit is picked like a quick-picker tap.
            MobileTextField(search.value, { onSearchChanged(it, search) }, "Найти половинку", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            if (search.value.isNotBlank()) {
                val found = MenuSearchEngine.search(search.value, (leftOptions + rightOptions).distinctBy { it.id }, emptyList(), emptyMap()).hits
                    .filterIsInstance<MenuSearchTarget.Item>().map { it.item.id }.toSet()
                QuickHalfPickerRow(slots[0].label ?: "Левая половинка", leftOptions.filter { it.id in found }, leftSelectedId, leftLocked, !isSpinning, leftPriceOf, pickLeft)
                QuickHalfPickerRow(slots[1].label ?: "Правая половинка", rightOptions.filter { it.id in found }, rightSelectedId, rightLocked, !isSpinning, rightPriceOf, pickRight)
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // A separate sheet for the item held in detail: photo, badges, description, composition and
    // nutrition; dismissing it clears detail.
    detail.value?.let { item ->
        AppBottomSheet(title = item.name, onDismiss = { detail.value = null }, bottomBar = {
            MobilePrimaryButton(onClick = { detail.value = null }, modifier = Modifier.padding(16.dp), content = doneLabel)
        }) {
            DishDetailContent(item, palette)
        }
    }

    // The modifiers of the dish in the configured slot; each change is written straight into
    // picks under the slot, so Apply only closes the sheet and dismissing keeps the changes.
    modifierSlot.value?.let { slotIndex ->
        val part = if (halves) {
            if (slotIndex == slots[0].slotIndex) leftOptions.firstOrNull { it.id == leftSelectedId } else rightOptions.firstOrNull { it.id == rightSelectedId }
        } else picksSnapshot[slotIndex]
        if (part != null) {
            AppBottomSheet("Допы · ${part.name}", onDismiss = { resetConfiguringEntry(modifierSlot) }, bottomBar = {
                ComboBuilderSubmitButton(modifierSlot)
            }, content = {
                SlotModifierPicker(part, picks, slotIndex)
            })
        }
    }
}

/*
 * Drives a two-half combo wheel picker. Small accessors read and write Compose state holders.
 * Index helpers turn a wheel's float position into a slot and a step count. swapHalves exchanges
 * the two halves' picks, lock flags and per-slot modifier quantities, then spins each wheel to its
 * new item. All state flows through the MutableState holders and the SnapshotStateMap the caller
 * passes in, so these must be the same objects the UI reads.
 */

private fun labelText(labelState: MutableState<String>) = labelState.value

private fun firstId(firstIdState: MutableState<String?>) = firstIdState.value

private fun secondId(secondIdState: MutableState<String?>) = secondIdState.value

private fun setFirstId(firstIdState: MutableState<String?>, v: String?) { firstIdState.value = v }

private fun setSecondId(secondIdState: MutableState<String?>, v: String?) { secondIdState.value = v }

private fun isFirstLocked(firstState: MutableState<Boolean>) = firstState.value

private fun setFirstLocked(firstState: MutableState<Boolean>, v: Boolean) { firstState.value = v }

private fun isSecondLocked(secondState: MutableState<Boolean>) = secondState.value

private fun setSecondLocked(secondState: MutableState<Boolean>, v: Boolean) { secondState.value = v }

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

private fun setSheetSize(state: MutableState<Size>, v: Size) { state.value = v }

private fun setSearch(state: MutableState<String>, v: String) { state.value = v }

private fun isFirstExpanded(state: MutableState<Boolean>) = state.value

private fun setFirstExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun isSecondExpanded(state: MutableState<Boolean>) = state.value

private fun setSecondExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun setFirstOffset(state: MutableState<Offset>, v: Offset) { state.value = v }

private fun scaleOf(state: State<Float>) = state.value

private fun isSpinning(state: MutableState<Boolean>) = state.value

private fun setPicked(state: MutableState<MenuItemDto?>, v: MenuItemDto?) { state.value = v }

private fun setSlotIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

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
internal fun wrappedIndex(value: Int, n: Int): Int {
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
    firstItems: List<MenuItemDto>, secondItems: List<MenuItemDto>,
    firstPos: Animatable<Float, AnimationVector1D>, secondPos: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    firstId: MutableState<String?>, secondId: MutableState<String?>,
    reduceMotion: Boolean, isFirst: Boolean, toward: String,
) {
    val items = if (isFirst) firstItems else secondItems
    val target = items.indexOfFirst { it.id == toward }
    // An id missing from this half's list leaves both the pick and the wheel unchanged.
    if (target < 0) return
    val current = if (isFirst) firstPos else secondPos
    val signed = shortestDelta(current.value, target, items.size)
    // Builds on the unwrapped rounded position so the wheel keeps counting turns, e.g. position
    // 7.0 with delta -2 gives 5.
    val finalPos = current.value.roundToInt() + signed
    // The id changes at once, before the animation below even starts.
    if (isFirst) setFirstId(firstId, toward) else setSecondId(secondId, toward)
    // launch returns immediately, so both halves' wheels move at the same time.
    scope.launch {
        if (reduceMotion) current.snapTo(finalPos.toFloat())
        else current.animateTo(finalPos.toFloat(), spring(dampingRatio = 0.82f, stiffness = 320f))
    }
}

/** Swaps the two halves: their picks, lock flags and modifier choices. */
internal fun swapHalves(
    slots: List<ComboSlotDto>,
    modifiers: SnapshotStateMap<Int, Map<String, Int>>,
    haptic: HapticFeedback,
    firstState: MutableState<String?>, secondState: MutableState<String?>,
    busyState: MutableState<Boolean>, client: Client,
    interactedState: MutableState<Boolean>,
    firstLockedState: MutableState<Boolean>, secondLockedState: MutableState<Boolean>,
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
    val firstLocked = isFirstLocked(firstLockedState)
    setFirstLocked(firstLockedState, isSecondLocked(secondLockedState))
    setSecondLocked(secondLockedState, firstLocked)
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
    spinHalfTo(firstItems, secondItems, firstPos, secondPos, scope, firstState, secondState, reduceMotion, isFirst = true, toward = second)
    // Uses the first id captured at the start, since the call above has already replaced it in
    // firstState.
    spinHalfTo(firstItems, secondItems, firstPos, secondPos, scope, firstState, secondState, reduceMotion, isFirst = false, toward = first)
    // Fires even if spinHalfTo returned early because a half's list lacks the swapped id.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/*
 * Builds the action row at the bottom of a combo builder sheet and computes price changes for
 * swapping an item into a combo slot. The row pairs a quantity stepper with an add-to-cart button
 * that shows the combo's base price. Tapping the button calls addComboToCart, which checks its
 * guards, sets isAdded, plays a haptic and a sparkle, adds one combo cart line and then dismisses
 * the sheet. The callers own the shared mutable states for quantity, selected size, busy and added
 * flags and sparkle origin; these functions only read or set them.
 */

// Price change of the combo if the given item took the given slot; null when unchanged.
private fun priceDelta(
    basePrice: BigDecimal?,
    selections: List<ComboPartSelection>,
    rule: ComboRuleDto,
    selectedSize: MutableState<String>,
    slot: Int,
    item: MenuItemDto,
): BigDecimal? {
    // Without a base price there is nothing to compare against, so no delta is shown.
    basePrice ?: return null
    // The candidate item must offer a size with the currently selected size name; if it does not,
    // the result is null.
    val size = item.sizeNamed(selectedSize.value) ?: return null
    // Only the entry whose slotIndex matches is replaced, and it keeps that slot's modifiers. A
    // slot that has no entry yet is not added.
    val updated = selections.map {
        if (it.slotIndex == slot) {
            ComboPartSelection(slot, item.id, item.name, item.secureImageUrl, size.price, it.modifiers)
        } else {
            it
        }
    }
    // compareTo is used instead of equals so that zeros of any scale count as no change. For
    // example, a recomputed 650 against a base of 600 gives 50, while 600.00 against 600 gives
    // null.
    return PricingCalculator.comboUnitPrice(rule.pricingStrategy, rule.fixedPrice, updated)
        .subtract(basePrice)
        .roundedTo(0)
        .takeIf { it.compareTo(BigDecimal.ZERO) != 0 }
}

internal fun addComboToCart(
    hasAllParts: Boolean,
    selections: List<ComboPartSelection>,
    client: Client,
    haptic: HapticFeedback,
    context: Context,
    reduceMotion: Boolean,
    rule: ComboRuleDto,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    isAdded: MutableState<Boolean>,
    selectedSize: MutableState<String>,
    sparkleOrigin: MutableState<Offset>,
    quantity: MutableIntState,
    onDismiss: () -> Unit,
) {
    // These guards repeat the button's enabled condition, so a tap that arrives after the state
    // has changed still does nothing.
    if (!hasAllParts || isBusy.value || isAdded.value) return
    // The size id comes from the first selected part's menu item, looked up by the selected size
    // name. Empty selections or a missing item or size stop the add without any feedback.
    val firstPart = selections.firstOrNull() ?: return
    val item = client.itemsById[firstPart.menuItemId] ?: return
    val size = item.sizeNamed(selectedSize.value) ?: return

    // isAdded is set before the cart is changed, which disables the button and blocks a second add
    // from quick repeated taps.
    isAdded.value = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Haptics are off here because the long-press haptic has just been played.
    GoldenSparkleCenter.emit(
        originInWindow = sparkleOrigin.value,
        context = context,
        intensity = SparkleIntensity.RICH,
        layers = setOf(SparkleLayer.SHEET, SparkleLayer.ROOT),
        reduceMotion = reduceMotion,
    )
    // The line stores the rule's pricing strategy, fixed price and full selections, so the cart
    // can work out the combo price from them.
    client.add(
        CartLine(
            isCombo = true,
            name = rule.name,
            imageUrl = rule.imageUrl.toSecureResourceUrl(),
            sizeId = size.id,
            sizeName = selectedSize.value,
            comboRuleId = rule.id,
            comboPricingStrategy = rule.pricingStrategy,
            comboFixedPrice = rule.fixedPrice,
            quantity = quantity.intValue,
            parts = selections,
        ),
    )
    // Lets the sparkle start before the sheet closes, unless motion is reduced.
    scope.launch {
        if (!reduceMotion) delay(120)
        onDismiss()
    }
}

@Composable
private fun ComboBuilderBottomBar(
    quantity: MutableIntState,
    hasAllParts: Boolean,
    selections: List<ComboPartSelection>,
    client: Client,
    selectedSize: MutableState<String>,
    haptic: HapticFeedback,
    context: Context,
    reduceMotion: Boolean,
    rule: ComboRuleDto,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    isBusy: MutableState<Boolean>,
    isAdded: MutableState<Boolean>,
    sparkleOrigin: MutableState<Offset>,
    basePrice: BigDecimal?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stepper's bounds are also enforced in the callback, so a value of 25 is stored as 20
        // and 0 as 1.
        QuantityStepper(
            value = quantity.intValue,
            onValueChange = { quantity.intValue = it.coerceIn(1, 20) },
            min = 1,
            max = 20,
            large = true,
        )
        MobilePrimaryButton(
            onClick = {
                addComboToCart(
                    hasAllParts = hasAllParts,
                    selections = selections,
                    client = client,
                    haptic = haptic,
                    context = context,
                    reduceMotion = reduceMotion,
                    rule = rule,
                    scope = scope,
                    isBusy = isBusy,
                    isAdded = isAdded,
                    selectedSize = selectedSize,
                    sparkleOrigin = sparkleOrigin,
                    quantity = quantity,
                    onDismiss = onDismiss,
                )
            },
            modifier = Modifier.weight(1f),
            enabled = hasAllParts && !isBusy.value && !isAdded.value,
            height = 54.dp,
        ) {
            // The label tells the user that parts are still missing whenever hasAllParts is false,
            // since the button is disabled in that case.
            Text(if (hasAllParts) "В корзину" else "Выберите части")
            Spacer(Modifier.weight(1f))
            // The shown price is basePrice unchanged; quantity is not multiplied in, and no price
            // appears while basePrice is null.
            basePrice?.let {
                Text(
                    text = it.rub,
                    style = MobileTypo.number(17, FontWeight.ExtraBold),
                )
            }
        }
    }
}

/*
 * Glue between the two-half combo builder screen and its state holders: event handlers write taps,
 * picked dishes, search text, measured sizes and offsets into MutableState objects through setter
 * helpers, and small composables render notice and button rows. Most functions come in
 * first/second pairs that differ only in which expansion flag they flip, which of slots[0] or
 * slots[1] they use, or the true/false flag passed on to spinHalfTo. Pricing and spinning are
 * delegated to priceDelta and spinHalfTo with the chosen slot. Every second-half function indexes
 * slots[1], so the slots list needs at least two entries.
 */

// Stores the measured sheet size as a float Size.
internal fun onSheetSizeChanged(state: MutableState<Size>, size: IntSize) {
    setSheetSize(state, Size(size.width.toFloat(), size.height.toFloat()))
}

internal fun onSearchChanged(search: String, state: MutableState<String>) {
    setSearch(state, search)
}

internal fun toggleFirstExpanded(haptic: HapticFeedback, state: MutableState<Boolean>) {
    // Writes back the negation of the value read through isFirstExpanded: false becomes true and
    // true becomes false. Haptic feedback follows every toggle, whichever way it goes.
    setFirstExpanded(state, !isFirstExpanded(state))
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

internal fun onFirstOffset(state: MutableState<Offset>, offset: Offset) {
    setFirstOffset(state, offset)
}

// Scales the layer uniformly by the animated spin scale.
internal fun GraphicsLayerScope.applySpinScale(state: State<Float>) {
    // Both axes read the same state value, so the layer keeps its proportions; a value of 1.2
    // enlarges width and height by 20% each.
    scaleX = scaleOf(state)
    scaleY = scaleOf(state)
}

internal fun toggleSecondExpanded(haptic: HapticFeedback, state: MutableState<Boolean>) {
    // Mirrors toggleFirstExpanded but works on the second flag through its own getter and setter.
    setSecondExpanded(state, !isSecondExpanded(state))
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

// Shown when both halves hold the same dish.
@Composable
internal fun AnimatedVisibilityScope.SameHalvesNotice(dish: MenuItemDto?) {
    // When the dish or its name is null, the message is still shown, with empty quotes.
    val name = dish?.name
    NoticeRow(
        "Обе половинки одинаковые — получится целая «" + (name ?: "") + "»",
        NoticeTone.INFO,
        Modifier.padding(horizontal = 16.dp),
    )
}

@Composable
internal fun RowScope.SwapButtonContent(colors: PapaPizzaColors) {
    AppIcon(AppSymbol.SWAP, colors.ink, 16.dp)
    Spacer(Modifier.width(6.dp))
    Text(
        "Поменять",
        maxLines = 1,
        style = MobileTypo.display(14, FontWeight.SemiBold),
    )
}

@Composable
internal fun RowScope.RandomPairButtonContent(locked: Boolean, colors: PapaPizzaColors, spinningState: MutableState<Boolean>) {
    // The spin state picks the icon, and the lock state picks its tint. A locked row that is also
    // spinning therefore shows the sparkle icon in the muted colour.
    AppIcon(
        if (isSpinning(spinningState)) AppSymbol.SPARKLE else AppSymbol.DICE,
        if (locked) colors.muted else colors.ink,
        16.dp,
    )
    Spacer(Modifier.width(6.dp))
    Text(
        when {
            // Locked is checked first, so its label wins over the spinning label whenever both
            // hold.
            locked -> "На замке"
            isSpinning(spinningState) -> "Крутим…"
            else -> "Случайная пара"
        },
        maxLines = 1,
        style = MobileTypo.display(14, FontWeight.SemiBold),
    )
}

internal fun pickFirstHalf(dish: MenuItemDto?, state: MutableState<MenuItemDto?>) {
    // A null dish leaves the current pick untouched; clearPicked is the only function here that
    // writes null.
    if (dish != null) {
        setPicked(state, dish)
    }
}

internal fun openFirstSlot(slots: List<ComboSlotDto>, state: MutableState<Int?>) {
    // Stores the slot's own slotIndex rather than the list position 0. An empty list throws
    // IndexOutOfBoundsException here.
    setSlotIndex(state, slots[0].slotIndex)
}

internal fun pickSecondHalf(dish: MenuItemDto?, state: MutableState<MenuItemDto?>) {
    if (dish != null) {
        setPicked(state, dish)
    }
}

internal fun openSecondSlot(slots: List<ComboSlotDto>, state: MutableState<Int?>) {
    // Requires at least two slots, since slots[1] throws on a shorter list.
    setSlotIndex(state, slots[1].slotIndex)
}

internal fun firstHalfPriceDelta(
    slots: List<ComboSlotDto>,
    basePrice: BigDecimal,
    selections: List<ComboPartSelection>,
    rule: ComboRuleDto,
    state: MutableState<String>,
    item: MenuItemDto,
): BigDecimal = priceDelta(basePrice, selections, rule, state, slots[0].slotIndex, item) ?: BigDecimal.ZERO

internal fun spinFirstHalfTo(
    haptic: HapticFeedback,
    client: Client,
    interactedState: MutableState<Boolean>,
    firstItems: List<MenuItemDto>,
    secondItems: List<MenuItemDto>,
    firstAnimatable: Animatable<Float, AnimationVector1D>,
    secondAnimatable: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    firstState: MutableState<String?>,
    secondState: MutableState<String?>,
    reduceMotion: Boolean,
    id: String,
) {
    // The interaction is marked before the spin starts, and the haptic feedback fires last. The
    // literal true passed to spinHalfTo is the only argument that differs from spinSecondHalfTo.
    markInteracted(client, interactedState)
    spinHalfTo(firstItems, secondItems, firstAnimatable, secondAnimatable, scope, firstState, secondState, reduceMotion, true, id)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

internal fun secondHalfPriceDelta(
    slots: List<ComboSlotDto>,
    basePrice: BigDecimal,
    selections: List<ComboPartSelection>,
    rule: ComboRuleDto,
    state: MutableState<String>,
    item: MenuItemDto,
): BigDecimal = priceDelta(basePrice, selections, rule, state, slots[1].slotIndex, item) ?: BigDecimal.ZERO

internal fun spinSecondHalfTo(
    haptic: HapticFeedback,
    client: Client,
    interactedState: MutableState<Boolean>,
    firstItems: List<MenuItemDto>,
    secondItems: List<MenuItemDto>,
    firstAnimatable: Animatable<Float, AnimationVector1D>,
    secondAnimatable: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    firstState: MutableState<String?>,
    secondState: MutableState<String?>,
    reduceMotion: Boolean,
    id: String,
) {
    markInteracted(client, interactedState)
    // Passes false where spinFirstHalfTo passes true; all other arguments reach spinHalfTo
    // unchanged.
    spinHalfTo(firstItems, secondItems, firstAnimatable, secondAnimatable, scope, firstState, secondState, reduceMotion, false, id)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

// Fills a slot row with its dishes, keyed by dish id.
internal fun LazyListScope.slotItems(
    dishes: List<MenuItemDto>,
    selectedIds: SnapshotStateMap<Int, String>,
    slot: ComboSlotDto,
    colors: PapaPizzaColors,
) {
    // Compose lazy lists require unique keys, so two dishes with the same id in one list cause a
    // failure at runtime.
    items(dishes, key = { it.id }) { item ->
        ComboSlotChip(item, selectedIds, slot, colors)
    }
}

internal fun clearPicked(state: MutableState<MenuItemDto?>) {
    // Writes null through setPicked, which is how a pick is cleared.
    setPicked(state, null)
}

/*
 * Lays out one menu item's detail as a vertical stack inside the caller's column. The photo is
 * always shown, and every later section appears only when the item's data supplies it.
 */

// Content of the dish detail sheet: the photo, the popular badge and tags, the description,
// the composition and the nutrition block.
@Composable
fun ColumnScope.DishDetailContent(
    dto: MenuItemDto,
    colors: PapaPizzaColors,
) {
    // Padding and 14dp spacing wrap the sections, and a skipped section emits nothing, so no empty
    // gap is left behind.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        FoodPhoto(
            url = dto.secureImageUrl,
            description = dto.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(20.dp)),
        )

        // The row is built only when there is a badge or at least one tag, so an empty row never
        // takes up a spacing slot.
        if (dto.isPopular || dto.tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (dto.isPopular) {
                    PopularBadge(fontSize = 12)
                }
                TagChips(dto.tags, fontSize = 12)
            }
        }

        // The description is skipped whenever nilIfBlank yields null.
        dto.description.nilIfBlank()?.let { description ->
            Text(description, color = colors.ink, style = MobileTypo.text(15))
        }

        dto.composition.nilIfBlank()?.let { composition ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Состав", color = colors.ink, style = MobileTypo.display(15, FontWeight.Bold))
                Text(composition, color = colors.muted, style = MobileTypo.text(14))
            }
        }

        // The heading and the grid share one flag, so neither ever shows without the other.
        if (dto.hasNutrition) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Пищевая ценность на 100 г",
                    color = colors.ink,
                    style = MobileTypo.display(15, FontWeight.Bold),
                )
                // The grid is given the whole item and the card colour rather than separate
                // values.
                NutritionGrid(dto, colors.card)
            }
        }
    }
}

/*
 * Two shared states drive these pieces: a nullable entry index, where null ends configuration, and
 * a map from entry index to modifier quantities keyed by modifier id. The modifier list reads and
 * rewrites one index's entry in that map. The submit button only clears the index, so selections
 * already stored in the map stay in place.
 */

// Bottom sheet pieces of the combo builder: closing the entry configuration, the submit
// button and the modifier list of the configured entry.

// Clears the index of the entry being configured, which closes the sheet.
private fun resetConfiguringEntry(state: MutableState<Int?>) {
    state.value = null
}

/**
 * Every change builds a fresh map and stores it under the index, because the state map tracks its
 * own writes and not changes made inside a map it already holds. An index with no entry reads as
 * empty. For example, picking quantity 2 for id "x" stores {"x": 2}, and picking quantity 0
 * afterwards stores {}.
 */
@Composable
private fun ColumnScope.SlotModifierPicker(
    dto: MenuItemDto,
    state: SnapshotStateMap<Int, Map<String, Int>>,
    index: Int,
) {
    Box(modifier = Modifier.padding(16.dp)) {
        ModifierPicker(
            modifiers = dto.availableModifiers,
            selected = state[index].orEmpty(),
            onSelect = { modifier, qty ->
                // A quantity of zero or less removes the modifier from the entry's selection.
                state[index] = state[index].orEmpty().toMutableMap().also { current ->
                    if (qty <= 0) current.remove(modifier.id) else current[modifier.id] = qty
                }
            },
        )
    }
}

@Composable
private fun ComboBuilderSubmitButton(
    state: MutableState<Int?>,
) {
    Box(modifier = Modifier.padding(16.dp)) {
        // Applying leaves the map untouched and only clears the index, just as
        // resetConfiguringEntry does.
        MobilePrimaryButton(
            onClick = { state.value = null },
        ) {
            Text("Применить")
        }
    }
}

/*
 * Draws one half of a combo drum: the menu items around a fractional position, each in its own
 * full-size layer that is rotated, shifted, scaled and faded by its distance from the centre. The
 * integer part of the position picks the items, wrapping around the list, and the fraction drives
 * the motion between steps. With reduced motion, only the nearest item is shown, flat and
 * unscaled.
 */

// Draws the item at the current drum position and its two neighbours, wrapping around the list;
// each item is shown as a photo or, without one, as an icon.
@Composable
private fun KineticHalfDrum(
    items: List<MenuItemDto>,
    position: Float,
    diameter: Dp,
    isLeft: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier
) {
    val scheme = MobilePalette.current
    val density = LocalDensity.current
    val diameterPx = with(density) { diameter.toPx() }
    val clip = RectangleShape

    Box(modifier = modifier.clip(clip), contentAlignment = Alignment.Center) {
        // An empty list gets a placeholder and returns before the modulo below, which would
        // otherwise divide by zero.
        if (items.isEmpty()) {
            FoodPhoto(photoUrl = null, accentImageRes = null, modifier = Modifier.fillMaxSize())
            return@Box
        }

        // floor rather than toInt so negative positions work: -0.3 gives base -1 and fraction 0.7.
        val base = floor(position).toInt()
        val fraction = position - base
        for (k in -1..1) {
            val linearIndex = base + k
            // The double modulo keeps negative indices in range: linearIndex -1 with 4 items gives
            // ((-1 % 4) + 4) % 4 = 3.
            val index = ((linearIndex % items.size) + items.size) % items.size
            val item = items[index]
            // Position 2.3 gives offsets -1.3, -0.3 and 0.7 for k = -1, 0 and 1.
            val signedOffset = k - fraction
            val clampedOffset = signedOffset.coerceIn(-1f, 1f)

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val radius = diameterPx / 2.1f
                        // Each step turns 36 degrees, capped at 68, so an offset of -1.3 gives
                        // -46.8 degrees.
                        val angle = if (reduceMotion) 0f else (signedOffset * 36f).coerceIn(-68f, 68f)
                        val distance = abs(clampedOffset)
                        val tangentialLift = abs(sin(Math.toRadians(angle.toDouble()))).toFloat()
                        val scale = if (reduceMotion) 1f else (1f - distance * 0.045f).coerceAtLeast(0.88f)
                        translationX = if (reduceMotion) 0f else signedOffset * radius * 0.34f + tangentialLift * radius * 0.016f
                        rotationY = angle
                        cameraDistance = 36f * this.density
                        // Alpha stays 1 up to distance 0.45, then fades linearly: distance 0.725
                        // gives 0.5 and distance 1 gives 0.
                        alpha = if (reduceMotion) {
                            if (distance < 0.5f) 1f else 0f
                        } else {
                            when {
                                distance <= 0.45f -> 1f
                                else -> 1f - ((distance - 0.45f) / 0.55f)
                            }.coerceIn(0f, 1f)
                        }
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(clip),
                contentAlignment = if (isLeft) Alignment.CenterStart else Alignment.CenterEnd
            ) {
                // requiredSize keeps the tile at the full diameter even when the layer is smaller.
                // The tile is aligned to the start edge on the left half and to the end edge on
                // the right half.
                Box(
                    modifier = Modifier
                        .requiredSize(diameter)
                        .background(scheme.mist),
                    contentAlignment = Alignment.Center
                ) {
                    if (item.secureImageUrl.isNullOrBlank()) {
                        AppIcon(AppSymbol.FORK_KNIFE, scheme.ultramarine.copy(alpha = 0.25f), 28.dp)
                    } else {
                        AsyncImage(item.secureImageUrl, item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
            }
        }
    }
}

/*
 * Supplies a per-row graphics-layer transform for a vertical drum picker, where rows shrink, fade
 * and tilt with distance from the center, and a round lock toggle that uses the shared palette.
 */

// Kinetic drum row transform: rows away from the center shrink, fade and tilt back.
private fun kineticDrumRowTransform(offset: Float, spacing: Float, isCenter: Boolean, position: Float, graphicsLayer: GraphicsLayerScope) { graphicsLayer.translationY = offset * spacing
                        if (!isCenter) {
                            // Scale shrinks by 0.11 per row of distance, so position 1 gives 0.89
                            // and position 2 gives 0.78.
                            val scale = 1f - (abs(position) * 0.11f)
                            graphicsLayer.scaleX = scale
                            graphicsLayer.scaleY = scale
                            // Fades faster than it shrinks: position 1 gives alpha 0.68 and
                            // position 2 gives 0.36.
                            graphicsLayer.alpha = 1f - (abs(position) * 0.32f)
                            // Rows above the center (negative position) tilt forward and rows
                            // below tilt back, 26 degrees per row.
                            graphicsLayer.rotationX = -position * 26f
                            // Camera distance is set in pixels, so multiplying by density keeps
                            // the perspective the same across screen densities.
                            graphicsLayer.cameraDistance = 12f * graphicsLayer.density
                        }
}

@Composable
private fun LockRoundButton(locked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val palette = MobilePalette.current
    // Clipping comes before the background so the fill stays circular, and a disabled button only
    // stops clicks without changing its look.
    Box(
        modifier = Modifier
            .size(40.dp)
            .shadow(4.dp, CircleShape, ambientColor = palette.deepInk.copy(alpha = 0.15f))
            .clip(CircleShape)
            .background(if (locked) palette.saffron else palette.card)
            .border(if (locked) 0.dp else 1.2.dp, if (locked) Color.Transparent else palette.line, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        AppIcon(if (locked) AppSymbol.LOCK else AppSymbol.LOCK_OPEN, if (locked) palette.onSaffron else palette.muted, 16.dp)
    }
}

/*
 * Renders one row of menu items for picking a half, without holding any state of its own. The
 * caller owns the selected id and receives taps through onSelect, so the highlight moves only
 * after the caller passes back a new selectedId. Each item's price difference comes from the
 * caller's priceDelta.
 */

// Quick half-picker row: a title, a lock icon when locked, and a horizontal strip of menu items.
@Composable
private fun QuickHalfPickerRow(
    title: String,
    menuItems: List<MenuItemDto>,
    selectedId: String?,
    locked: Boolean,
    enabled: Boolean,
    priceDelta: (MenuItemDto) -> BigDecimal,
    onSelect: (String) -> Unit
) {
    // Colors come from a composition local, so they follow whatever MobilePalette provides here.
    val colors = MobilePalette.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                color = colors.muted,
                style = MobileTypo.text(13, FontWeight.Bold)
            )
            // The lock is only a marker; whether taps work depends on enabled alone.
            if (locked) {
                AppIcon(AppSymbol.LOCK, colors.saffronPressed, 11.dp)
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are the item ids, so duplicate ids would make LazyRow throw. A selectedId that
            // matches no id highlights nothing.
            items(menuItems.size, QuickHalfPickerItemKey({ it.id }, menuItems), QuickHalfPickerItemContentType(QuickHalfPickerNoContentType, menuItems)) { index ->
                QuickHalfPickerItem(
                    items = menuItems,
                    index = index,
                    selectedId = selectedId,
                    priceDelta = priceDelta,
                    palette = colors,
                    enabled = enabled,
                    onSelect = { QuickHalfPickItemClick(onSelect, it)() }
                )
            }
        }
    }
}

// One cell per known nutrition value; missing values are skipped.
@Composable
fun NutritionGrid(item: MenuItemDto, cellBackground: Color) {
    val palette = MobilePalette.current
    // Cells keep a fixed order of calories, protein, fat, then carbs, and each value is formatted
    // by NutritionFormat and paired with its short label, so a null field leaves no entry and the
    // later cells shift left.
    val cells: List<Pair<String, String>> = buildList {
        item.calories?.let { add(NutritionFormat.format(it) to "ккал") }
        item.protein?.let { add(NutritionFormat.format(it) to "белки") }
        item.fat?.let { add(NutritionFormat.format(it) to "жиры") }
        item.carbs?.let { add(NutritionFormat.format(it) to "углев.") }
    }
    // If all four fields are null, the list is empty and the Row draws no cells.
    Row(
        Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top,
    ) {
        // Each cell has weight 1, so the present cells share the width equally: with three values,
        // each gets a third of the width left after the two 8 dp gaps.
        cells.forEach { (value, label) ->
            Column(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(cellBackground)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The number sits above its label and is the larger, bolder, ink-colored text; the
                // label below it is small and muted.
                Text(value, color = palette.ink,
                    style = MobileTypo.number(15, FontWeight.Bold))
                Text(label, color = palette.muted,
                    style = MobileTypo.text(11))
            }
        }
    }
}

/*
 * Picks a new left/right item pair for the combo builder and moves two reel Animatables to them.
 * Lock flags decide which sides are re-rolled, and each roll avoids the item already shown and the
 * other side's pick when the list allows. With reduced motion the reels snap at once; otherwise a
 * coroutine stored in spinJob spins them forward by whole laps, updates the peek ids and fires
 * haptic ticks, then commits the item ids. isSpinning guards against a second spin until the job
 * clears it.
 */

// Picks the left and right menu items for the combo builder, then either snaps the reels
// to them or animates the unlocked reels to their targets.
internal fun spinRandomPair(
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
                originInWindow = wheelCenter.value,
                context = context,
                intensity = SparkleIntensity.RICH,
                layers = setOf(SparkleLayer.SHEET),
                reduceMotion = reduceMotion,
            )
        }
}

/*
 * Renders the body of the combo-builder sheet as a stateless composable. The caller owns every
 * piece of state (size, locks, spinning, picks, wheel centre) and every callback; this code only
 * reads those values and writes back user choices or measurements. A size selector and a saving
 * badge come first. Then one of two layouts follows. When hasHalves is set, it shows a round wheel
 * made of two half drums, with lock buttons, reset and spin buttons, summary cards and quick-pick
 * rows. Otherwise it shows one horizontal list per slot, and each tap stores its choice in
 * slotPicks under that slot's index. While spinning is true, almost every control is disabled.
 */

/**
 * Declared on ColumnScope, so it can only be called inside a Column. The half layout reads
 * slots[0] and slots[1] directly, so when hasHalves is true the caller must pass at least two
 * slots, or indexing throws. The drum gesture handlers, price functions and pick callbacks are
 * supplied from outside. Here they are only wired to the matching half.
 */
@Composable
private fun ColumnScope.ComboBuilderSheetContent(
    sheetSize: MutableState<IntSize>,
    sizes: List<String>,
    bestSaving: BigDecimal?,
    palette: PapaPizzaColors,
    hasHalves: Boolean,
    leftInfoVisible: Boolean,
    slots: List<ComboSlotDto>,
    leftOptions: List<MenuItemDto>,
    size: MutableState<String>,
    rule: ComboRuleDto,
    client: Client,
    rightOptions: List<MenuItemDto>,
    leftRotation: Animatable<Float, AnimationVector1D>,
    rightRotation: Animatable<Float, AnimationVector1D>,
    leftPicked: MutableState<String?>,
    rightPicked: MutableState<String?>,
    reduceMotion: Boolean,
    haptics: HapticFeedback,
    title: String,
    subtitle: String?,
    leftLocked: MutableState<Boolean>,
    rightLocked: MutableState<Boolean>,
    spinning: MutableState<Boolean>,
    wheelCenter: MutableState<Offset>,
    wheelAlpha: State<Float>,
    touched: MutableState<Boolean>,
    left: MenuItemDto?,
    right: MenuItemDto?,
    detail: MutableState<MenuItemDto?>,
    modifierSlot: MutableState<Int?>,
    slotPicks: SnapshotStateMap<Int, MenuItemDto>,
    picksFor: (Int, MenuItemDto) -> List<SelectedModifier>,
    leftPriceOf: (MenuItemDto) -> BigDecimal,
    rightPriceOf: (MenuItemDto) -> BigDecimal,
    onPickLeft: (String) -> Unit,
    onPickRight: (String) -> Unit,
    leftDrumInput: PointerInputEventHandler,
    rightDrumInput: PointerInputEventHandler,
    onReset: () -> Unit,
    onSpin: () -> Unit
) {
    // Размер содержимого шторки запоминается при каждом изменении.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { sheetSize.value = it }
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Выбор размера показывается, только если размеров больше одного.
        if (sizes.size > 1) {
            // With a single size there is nothing to choose, so the chip row only exists when
            // sizes holds two or more entries.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is active when its string equals size.value. If size.value matches no
                // entry, no chip is highlighted. Tapping a chip writes its string back into
                // size.value, which the caller and the candidate lists below react to.
                sizes.forEach { item ->
                    val active = item == size.value
                    // clip comes before background so the fill follows the pill shape. clickable
                    // comes before padding so the padded area is also tappable.
                    Box(
                        modifier = Modifier
                            .height(40.dp)
                            .clip(CircleShape)
                            .background(if (active) palette.deepInk else palette.card)
                            .clickable { size.value = item }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label turns white only on the dark active background, keeping
                        // contrast in both states.
                        Text(
                            text = item,
                            color = if (active) Color.White else palette.ink,
                            style = MobileTypo.display(15, FontWeight.Bold)
                        )
                    }
                }
            }
        }

        // Плашка с выгодой комбо по сравнению с покупкой по отдельности.
        if (bestSaving != null) {
            // Only a null check gates the badge, so any non-null saving the caller computes is
            // shown as is.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(palette.basilSoft)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                AppIcon(AppSymbol.TAG, palette.basil, 14.dp)
                // The amount is formatted through the rub property of the BigDecimal and inserted
                // into the sentence.
                Text(
                    text = "Выгоднее на ${bestSaving.rub}, чем по отдельности",
                    color = palette.basil,
                    style = MobileTypo.display(13, FontWeight.Bold)
                )
            }
        }

        // The branch picks the wheel layout. Everything inside it addresses the two halves as
        // slots[0] (left) and slots[1] (right).
        if (hasHalves) {
            // Название и подпись комбо над конструктором.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // maxLines and minLines are both 2, so a long title is cut with an ellipsis and a
                // short one still reserves two lines.
                Text(
                    text = title,
                    color = palette.ink,
                    style = MobileTypo.display(19, FontWeight.ExtraBold),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    // Высота всегда в две строки: длина названия не сдвигает
                    // конструктор ниже.
                    minLines = 2
                )
                // A null subtitle becomes a single space, so the line keeps its height and the
                // wheel below does not move between combos.
                Text(
                    text = subtitle ?: " ",
                    color = palette.muted,
                    style = MobileTypo.text(12, FontWeight.Medium)
                )
            }

            // The wheel diameter. The surrounding box is 24 dp larger (252 dp), which leaves a 12
            // dp ring on each side for the glow.
            val diam = 228.dp
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The same spacing separates each lock button from the wheel box.
                val padArrange = Arrangement.spacedBy(10.dp)
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = padArrange
                ) {
                    // A lock button is enabled only while no spin is running. Each tap fires a
                    // long-press haptic and then flips the left lock flag.
                    LockRoundButton(leftLocked.value, !spinning.value) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        leftLocked.value = !leftLocked.value
                    }
                    // trackCenterInRoot reports the box centre in root coordinates into
                    // wheelCenter on layout, so the caller gets the wheel's on-screen position.
                    Box(
                        modifier = Modifier
                            .size(diam + 24.dp)
                            .trackCenterInRoot { wheelCenter.value = it },
                        contentAlignment = Alignment.Center
                    ) {
                        // Мягкое свечение вокруг колеса.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        listOf(palette.saffron.copy(alpha = 0.28f), Color.Transparent)
                                    )
                                )
                        )
                        // Alpha is read inside the graphicsLayer block, so fading the wheel
                        // updates the layer without rebuilding its content. shadow is applied
                        // before clip so the shadow is not clipped away. border comes after clip
                        // so the white ring is drawn on the circular edge.
                        Box(
                            modifier = Modifier
                                .size(diam)
                                .graphicsLayer { alpha = wheelAlpha.value }
                                .shadow(14.dp, CircleShape, ambientColor = palette.deepInk, spotColor = palette.deepInk)
                                .clip(CircleShape)
                                .border(4.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Два барабана-половинки в одном ряду, между ними
                            // белая черта.
                            Row(modifier = Modifier.fillMaxSize()) {
                                // leftRotation.value is read here, so every frame of the left
                                // animation recomposes this drum with the new offset. The
                                // pointerInput keys (options, lock flag, spinning) restart the
                                // gesture handler whenever one changes, so the handler always runs
                                // with current values. With weight 1f each half takes half the
                                // wheel, 114 dp of 228.
                                KineticHalfDrum(
                                    leftOptions,
                                    leftRotation.value,
                                    diam,
                                    true,
                                    reduceMotion,
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .pointerInput(
                                            leftOptions,
                                            leftLocked.value,
                                            spinning.value,
                                            block = leftDrumInput
                                        )
                                )
                                // The right drum mirrors the left one, with false as the side flag
                                // and its own animation, options, lock and handler.
                                KineticHalfDrum(
                                    rightOptions,
                                    rightRotation.value,
                                    diam,
                                    false,
                                    reduceMotion,
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .pointerInput(
                                            rightOptions,
                                            rightLocked.value,
                                            spinning.value,
                                            block = rightDrumInput
                                        )
                                )
                            }
                            // Added after the Row and centred by the box's contentAlignment, this
                            // 2.5 dp strip is drawn on top of both drums as the dividing line.
                            Box(
                                modifier = Modifier
                                    .width(2.5.dp)
                                    .fillMaxHeight()
                                    .background(Color.White.copy(alpha = 0.92f))
                            )
                        }
                    }
                    // The right lock behaves like the left one: disabled during a spin, with
                    // haptics before the flag flips.
                    LockRoundButton(rightLocked.value, !spinning.value) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        rightLocked.value = !rightLocked.value
                    }
                }

                // Подсказка, пока барабаны ни разу не крутили.
                if (!touched.value) {
                    // The hint stays visible until touched turns true; setting that flag is left
                    // to the caller.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The vertical-arrows icon goes next to the hint text to suggest the up
                        // and down gesture.
                        AppIcon(AppSymbol.ARROWS_VERTICAL, palette.muted, 14.dp)
                        Text(
                            text = "Крутите половинки вверх или вниз",
                            color = palette.muted,
                            style = MobileTypo.text(13, FontWeight.Medium)
                        )
                    }
                }
            }

            // Shows or hides the left item's name with animation. With no left item, the text is
            // an empty string.
            AnimatedVisibility(visible = leftInfoVisible) {
                Text(
                    text = left?.name.orEmpty(),
                    style = MobileTypo.text(13, FontWeight.Medium)
                )
            }

            // When both halves are locked, a spin could change nothing. This flag therefore
            // disables the spin button and mutes its label.
            val bothLocked = leftLocked.value && rightLocked.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Reset stays enabled whenever no spin is running, regardless of locks. Both
                // buttons share one 44 dp height and split the width equally.
                MobileSecondaryButton(onReset, Modifier.weight(1f), !spinning.value, 44.dp) {
                    Text(
                        text = "Сбросить",
                        color = palette.ink,
                        style = MobileTypo.display(14, FontWeight.Bold)
                    )
                }
                // Spin is enabled only when no spin is running and at least one half is unlocked.
                // Its label switches to the in-progress text for the whole spin.
                MobileSecondaryButton(onSpin, Modifier.weight(1f), !spinning.value && !bothLocked, 44.dp) {
                    Text(
                        text = if (spinning.value) "Крутим…" else "Крутить",
                        color = if (bothLocked) palette.muted else palette.ink,
                        style = MobileTypo.display(14, FontWeight.Bold)
                    )
                }
            }

            // Карточки половинок одной высоты.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The badge count is the sum of quantity over picksFor for this slot and item. For
                // example, picks with quantities 1 and 2 give 3; with no left item it is 0. The
                // two taps open the sheets only by setting detail to the item or modifierSlot to
                // the slot. Together with IntrinsicSize.Max on the Row, fillMaxHeight makes both
                // cards as tall as the taller one.
                HalfSummaryCard(
                    slots[0].label ?: "Левая",
                    left,
                    size.value,
                    leftLocked.value,
                    if (left != null) picksFor(slots[0].slotIndex, left).sumOf { it.quantity } else 0,
                    !spinning.value,
                    { detail.value = left },
                    { openFirstSlot(slots, modifierSlot) },
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
                // Same wiring for the right half. When right is null, tapping the info action
                // sets detail to null.
                HalfSummaryCard(
                    slots[1].label ?: "Правая",
                    right,
                    size.value,
                    rightLocked.value,
                    if (right != null) picksFor(slots[1].slotIndex, right).sumOf { it.quantity } else 0,
                    !spinning.value,
                    { detail.value = right },
                    { openSecondSlot(slots, modifierSlot) },
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }

            // A quick picker for the left half receives the current pick as a string and reports
            // taps through onPickLeft as a string. Prices come from leftPriceOf, and the row is
            // disabled during a spin.
            QuickHalfPickerRow(
                slots[0].label ?: "Левая половинка",
                leftOptions,
                leftPicked.value,
                leftLocked.value,
                !spinning.value,
                leftPriceOf,
                onPickLeft
            )
            // The right-half picker uses its own options, pick, lock and price function.
            QuickHalfPickerRow(
                slots[1].label ?: "Правая половинка",
                rightOptions,
                rightPicked.value,
                rightLocked.value,
                !spinning.value,
                rightPriceOf,
                onPickRight
            )
        } else {
            // Without halves, any number of slots is laid out one under another. Each slot's
            // choice is stored independently in slotPicks.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Each slot's candidate list is remembered under the slot, the selected size and
                // client.menu. It is recomputed only when one of these changes.
                slots.forEach { slot ->
                    // Кандидаты слота, у которых есть выбранный размер.
                    val candidates = remember(slot, size.value, client.menu) {
                        // Candidates come from client.candidates for this slot and rule. The
                        // filter below then narrows them by size.
                        client.candidates(slot, rule).filter {
                            // When no size is selected (size.value is empty), every candidate is
                            // kept. Otherwise an item stays only if sizeNamed finds the selected
                            // size on it.
                            size.value.isEmpty() || it.sizeNamed(size.value) != null
                        }
                    }
                    // The slot title and its horizontal list are stacked with 8 dp between them.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Without a label, the slot is numbered from one: slotIndex 0 shows as
                        // "Часть 1", slotIndex 2 as "Часть 3".
                        Text(
                            text = slot.label ?: "Часть ${slot.slotIndex + 1}",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = palette.ink,
                            style = MobileTypo.display(16, FontWeight.Bold)
                        )
                        // The list padding matches the title's 16 dp inset, so the first chip
                        // lines up with the title.
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // An item counts as picked when the map entry for this slot equals it
                            // with ==. A slot with no entry shows no picked chip.
                            items(candidates) { item ->
                                val picked = slotPicks[slot.slotIndex] == item
                                // Tapping replaces the slot's entry in slotPicks. Because the map
                                // key is slotIndex, each slot holds at most one pick.
                                Text(
                                    text = item.name,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(if (picked) palette.deepInk else palette.card)
                                        .clickable { slotPicks[slot.slotIndex] = item }
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    color = if (picked) Color.White else palette.ink,
                                    style = MobileTypo.text(13, FontWeight.Medium)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders one half of a combo as a compact card showing the label, the chosen item's name, tags,
 * price and buttons for info and modifiers. The caller passes the item (null before a choice), the
 * selected size name, the lock state and the modifier count. The card only reads these and reports
 * taps through onOpenInfo and onOpenMods, both of which are disabled when enabled is false. A null
 * item shows the placeholder name and hides the tags, price, info button and modifiers button.
 */

// Compact card for one half of a combo: label, item name, tags, price
// and the controls for info and modifiers.
@Composable
private fun HalfSummaryCard(
    label: String,
    item: MenuItemDto?,
    sizeName: String,
    locked: Boolean,
    modCount: Int,
    enabled: Boolean,
    onOpenInfo: () -> Unit,
    onOpenMods: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = MobilePalette.current
    // The info button appears only for a present item that has a description, a composition or
    // nutrition data. A null item gives false.
    val hasInfo = item?.let {
        it.description.nilIfBlank() != null || it.composition.nilIfBlank() != null || it.hasNutrition
    } ?: false
    // Clipping comes before the background so the card colour gets rounded corners. The padding
    // comes after it, so the content sits inside the coloured area.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(palette.card)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // заголовок половинки, замок, инфо-кнопка.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label.uppercase(),
                color = palette.muted,
                maxLines = 1,
                style = MobileTypo.text(
                    11,
                    FontWeight.Bold
                ),
            )
            if (locked) AppIcon(
                AppSymbol.LOCK,
                palette.saffronPressed,
                size = 11.dp
            )
            // Takes the leftover width of the header row, which pushes the info button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            if (hasInfo) {
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .clickable(enabled = enabled, onClick = onOpenInfo),
                    contentAlignment = Alignment.Center,
                ) { AppIcon(AppSymbol.INFO, palette.muted, size = 16.dp) }
            }
        }
        // minLines = 2 keeps the name block two lines tall even for short names, so cards placed
        // side by side line up.
        Text(
            item?.name ?: "Выберите",
            color = palette.ink,
            style = MobileTypo.display(
                15,
                FontWeight.Bold
            ),
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // фиксированная по высоте строка под значок «популярное» и теги.
        Box(
            Modifier.height(20.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Without an item, or with no badge and no tags, the 20dp box stays empty but still
            // takes its height.
            if (item != null && (item.isPopular || item.tags.isNotEmpty())) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (item.isPopular) PopularBadge(10)
                    // Shows at most the first two tags. Together with the popular badge that makes
                    // up to three chips, which scroll sideways instead of wrapping.
                    TagChips(item.tags.take(2), 10)
                }
            }
        }
        // The price line shows only when there is an item, sizeNamed finds a size for sizeName,
        // and that size has a price.
        item?.sizeNamed(sizeName)?.price?.let {
            Text(
                it.rub,
                color = palette.muted,
                style = MobileTypo.number(13, FontWeight.SemiBold)
            )
        }
        // Takes the remaining height so the modifiers button sits at the bottom of the card when
        // the caller's modifier gives the card a set height.
        Spacer(Modifier.weight(1f))
        // кнопка допов; подсвечивается, когда допы выбраны.
        if (item?.availableModifiers?.isNotEmpty() == true) {
            // The button is highlighted once any modifier is chosen. For example, modCount 3 gives
            // a saffron background, onSaffron content and "Допы (3)", while 0 gives paper with
            // ultramarine and plain "Допы".
            Row(
                Modifier
                    .height(30.dp)
                    .clip(CircleShape)
                    .background(if (modCount > 0) palette.saffron else palette.paper)
                    .clickable(enabled = enabled, onClick = onOpenMods)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(AppSymbol.PLUS, if (modCount > 0) palette.onSaffron else palette.ultramarine, size = 12.dp)
                Text(
                    if (modCount > 0) "Допы ($modCount)" else "Допы",
                    color = if (modCount > 0) palette.onSaffron else palette.ultramarine,
                    style = MobileTypo.display(13, FontWeight.Bold),
                )
            }
        }
    }
}
