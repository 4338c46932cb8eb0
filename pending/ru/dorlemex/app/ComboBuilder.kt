/*
 * Builds a combo in a bottom sheet and adds it to the cart through the client. When the rule has
 * exactly two slots, two roulette cards pick the halves: the committed ids leftSelectedId and
 * rightSelectedId, the Animatable rotations and a spin job together choose them, and a running
 * spin only changes the display ids. Otherwise each slot is a tappable card that steps through its
 * candidates, stored in picksSnapshot. Both paths end in one list of selections, which feeds
 * validity, price, the savings line and the add call. Modifier picks live in one map keyed by slot
 * and item, shared by the summary labels, the modifier sheet and the submitted parts.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import coil.Coil
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.random.Random

// Bottom sheet that builds a combo: two spinning halves when the rule has two slots,
// otherwise one pick per slot, with price, nutrition and modifier sheets.
@Composable
fun ComboBuilderSheet(rule: ComboRuleDto, client: Client, onDismiss: () -> Unit) {
    // Wraps any index, also a negative one, into 0 until size.
    fun wrappedIndex(index: Int, size: Int): Int = if (size <= 0) 0 else ((index % size) + size) % size

    // Modifier picks are kept per slot and item, so another item in the slot starts without them.
    fun picksFor(picks: SnapshotStateMap<Pair<Int, String>, List<String>>, slotIndex: Int, item: MenuItemDto): List<String> =
        picks[slotIndex to item.id].orEmpty()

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
    var selectedSize by remember(rule.id, sizes) { mutableStateOf(sizes.firstOrNull { it.contains("30") } ?: sizes.firstOrNull().orEmpty()) }
    // Exactly two slots switches the sheet to the two-card roulette; any other slot count uses the
    // per-slot card list.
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
    var leftSelectedId by remember(rule.id) { mutableStateOf<String?>(null) }
    var rightSelectedId by remember(rule.id) { mutableStateOf<String?>(null) }
    // Rotation counts whole steps through the options and may grow past the list size;
    // wrappedIndex maps it back to a list position.
    val leftRotation = remember { Animatable(0f) }
    val rightRotation = remember { Animatable(0f) }
    var leftLocked by remember(rule.id) { mutableStateOf(false) }
    var rightLocked by remember(rule.id) { mutableStateOf(false) }
    var isSpinning by remember { mutableStateOf(false) }
    var spinDisplayLeftId by remember { mutableStateOf<String?>(null) }
    var spinDisplayRightId by remember { mutableStateOf<String?>(null) }
    // Held so a new spin, an option change or leaving the sheet can cancel the running animation.
    var spinJob by remember { mutableStateOf<Job?>(null) }
    // Read from the client cache, so once the wheel has been used the guide stays hidden in later
    // sheets too.
    var wheelInteracted by remember { mutableStateOf(client.cache.getBoolean("wheelInteracted", false)) }
    // Remembered per rule only, so modifier picks survive a size change.
    val picks = remember(rule.id) { mutableStateMapOf<Pair<Int, String>, List<String>>() }
    var modifierSlot by remember { mutableStateOf<Int?>(null) }
    var detail by remember { mutableStateOf<MenuItemDto?>(null) }
    var quantity by remember(rule.id) { mutableIntStateOf(1) }
    var submitting by remember { mutableStateOf(false) }
    var leftCardCenter by remember { mutableStateOf(Offset.Zero) }
    var stageSize by remember { mutableStateOf(Size.Zero) }
    // Keyed by size as well, so switching the size clears every per-slot choice in the non-halves
    // layout.
    val picksSnapshot = remember(rule.id, selectedSize) { mutableStateMapOf<Int, String>() }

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
    DisposableEffect(Unit) { onDispose { spinJob?.cancel() } }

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
            val itemId = picksSnapshot[slot.slotIndex] ?: return@mapNotNull null
            client.candidates(slot, rule).firstOrNull { it.id == itemId }?.let { item ->
                item.sizeNamed(selectedSize)?.let { ComboPartSelection(slot.slotIndex, item.id, item.name, item.secureImageUrl, it.price, picksFor(picks, slot.slotIndex, item)) }
            }
        }
    }
    // Validity depends only on how many parts resolved; for example, a two-slot rule with
    // minFilledParts 2 is invalid while either half lacks the selected size.
    val valid = selections.size in rule.minFilledParts..rule.maxFilledParts
    val unitPrice = if (valid) PricingCalculator.comboUnitPrice(rule.pricingStrategy, rule.fixedPrice, selections) else null
    // Quantity is never below 1 in the shown code, so the total is unitPrice times quantity, or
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
    // Scales the wheel linearly with the size's position among the options, from 0.88 for the
    // first to 1.0 for the last; with three sizes the middle one gives 1/2 * 0.12 + 0.88 = 0.94.
    // One size or reduced motion keeps 1.
    val targetWheelScale = if (sizes.size > 1 && !reduceMotion) {
        sizes.indexOf(selectedSize).coerceAtLeast(0).toFloat() / (sizes.size - 1) * 0.12f + 0.88f
    } else 1f
    // The scale is a graphics-layer transform, so animating it never changes the layout of the
    // stage.
    val wheelScale by animateFloatAsState(targetWheelScale, spring(0.78f, 350f), label = "wheelScale")

    // Persists the first use only once; later calls return early, without writing to the cache.
    fun markWheelInteracted() {
        if (wheelInteracted) return
        wheelInteracted = true
        client.cache.edit().putBoolean("wheelInteracted", true).apply()
    }

    // Does nothing while a spin runs, when either side has no options, or when both sides are
    // locked.
    fun spinWheel() {
        if (isSpinning || leftOptions.isEmpty() || rightOptions.isEmpty()) return
        if (leftLocked && rightLocked) return
        isSpinning = true
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        markWheelInteracted()

        // Starts the display from the committed ids so the cards don't jump before the first
        // animation frame.
        spinDisplayLeftId = leftSelectedId
        spinDisplayRightId = rightSelectedId

        val leftBase = leftRotation.value.roundToInt()
        val rightBase = rightRotation.value.roundToInt()

        // A locked side keeps its current position; an unlocked one draws a uniformly random
        // target index.
        val leftTarget = if (leftLocked) wrappedIndex(leftBase, leftOptions.size) else Random.nextInt(leftOptions.size)
        val rightTarget = if (rightLocked) wrappedIndex(rightBase, rightOptions.size) else Random.nextInt(rightOptions.size)

        // The end value adds full turns plus the forward distance to the target, so the wheel
        // always moves forward and stops on it. Example: base 5, size 4, target 1 gives 5 + 8 + (1
        // - 5).mod(4) = 13, and wrappedIndex(13, 4) = 1. The right side turns three times, the
        // left twice.
        val leftEnd = if (leftLocked) leftBase else leftBase + 2 * leftOptions.size + (leftTarget - leftBase).mod(leftOptions.size)
        val rightEnd = if (rightLocked) rightBase else rightBase + 3 * rightOptions.size + (rightTarget - rightBase).mod(rightOptions.size)

        // With reduced motion the duration is zero, so the rotation jumps to its end value at
        // once.
        val duration = if (reduceMotion) 0 else 1200
        val easing = CubicBezierEasing(0.15f, 0f, 0.1f, 1f)

        // Both halves animate in concurrent child coroutines; each frame maps the rounded rotation
        // to the option shown under it.
        spinJob = scope.launch {
            val leftSpin = launch {
                leftRotation.animateTo(leftEnd.toFloat(), tween(duration, easing = easing)) {
                    spinDisplayLeftId = leftOptions[wrappedIndex(value.roundToInt(), leftOptions.size)].id
                }
            }
            val rightSpin = launch {
                rightRotation.animateTo(rightEnd.toFloat(), tween(duration, easing = easing)) {
                    spinDisplayRightId = rightOptions[wrappedIndex(value.roundToInt(), rightOptions.size)].id
                }
            }
            // Both animations are joined before the targets are committed, so the selections and
            // price change once, after the wheels stop. A cancelled spin never reaches the commit.
            leftSpin.join()
            rightSpin.join()
            leftSelectedId = leftOptions[leftTarget].id
            rightSelectedId = rightOptions[rightTarget].id
            isSpinning = false
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // The bottom bar shows the total or a fallback label, and its title states why the button is
    // disabled.
    AppBottomSheet(
        title = rule.name,
        onDismiss = onDismiss,
        bottomBar = {
            LiquidGlassPriceButton(
                price = total?.let { Format.money(it) } ?: "Недоступно",
                title = when {
                    !valid -> "Недостаточно частей"
                    submitting -> "Добавляем..."
                    else -> "Добавить"
                },
                enabled = valid && !submitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .strictTap {
                        // Re-checks validity at tap time, since the tap handler is attached
                        // regardless of the enabled flag.
                        if (!valid) return@strictTap
                        submitting = true
                        // Sends each part's slot index, item id and its modifier option ids with
                        // the size and quantity. On success it vibrates and closes the sheet,
                        // leaving submitting set; on failure it shows the error and re-enables the
                        // button.
                        scope.launch { try { client.addCustomCombo(rule, selectedSize, selections.map { ComboDraftPart(it.slotIndex, it.itemId, it.modifierOptionIds) }, quantity); haptic.performHapticFeedback(HapticFeedbackType.LongPress); onDismiss() } catch (error: Throwable) { client.showError(error); submitting = false } }
                    }
            )
        }
    ) {
        // The hint appears only in the two-slot layout, until the wheel is first spun, and while
        // too few parts resolve.
        val shouldShowGuide = halves && !wheelInteracted && selections.size < rule.minFilledParts

        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The stage has a fixed height of 322dp; its measured size is stored in stageSize.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(322.dp)
                    .onGloballyPositioned { coords ->
                        stageSize = coords.size.toSize()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Half the width minus 9dp per card; two cards plus the 12dp gap take the full
                // width minus 6dp before the wheel scale is applied.
                val cardWidth = (maxWidth / 2f) - 9.dp
                if (halves) {
                    Row(
                        modifier = Modifier.graphicsLayer { scaleX = wheelScale; scaleY = wheelScale },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            modifier = Modifier
                                .width(cardWidth)
                                .onGloballyPositioned { coords -> leftCardCenter = coords.boundsInRoot().center },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Tapping a card spins both wheels; onSelect sets the committed id
                            // directly and skips the write when the id is unchanged.
                            RouletteCard(
                                options = leftOptions,
                                selectedId = leftSelected,
                                highlighted = sameHalf,
                                locked = leftLocked,
                                reduceMotion = reduceMotion,
                                rotation = leftRotation.value,
                                onSelect = { id -> if (leftSelectedId != id) { leftSelectedId = id } },
                                onTap = { spinWheel() }
                            )
                            // The label shows the number of modifier picks stored for the
                            // displayed item in this slot, or the add prompt when there are none.
                            val leftPicks = leftItem?.let { picksFor(picks, slots[0].slotIndex, it) }.orEmpty()
                            Text(
                                text = if (leftPicks.isEmpty()) "Допы +" else "\u2295 ${leftPicks.size}",
                                modifier = Modifier
                                    .padding(top = 4.dp)
                                    .clickable(enabled = leftItem != null && !isSpinning) { modifierSlot = slots[0].slotIndex },
                                fontSize = 12.sp,
                                color = Color(0xFFFF8A5B),
                                lineHeight = 13.sp
                            )
                        }
                        Column(modifier = Modifier.width(cardWidth), horizontalAlignment = Alignment.CenterHorizontally) {
                            RouletteCard(
                                options = rightOptions,
                                selectedId = rightSelected,
                                highlighted = sameHalf,
                                locked = rightLocked,
                                reduceMotion = reduceMotion,
                                rotation = rightRotation.value,
                                onSelect = { id -> if (rightSelectedId != id) { rightSelectedId = id } },
                                onTap = { spinWheel() }
                            )
                            val rightPicks = rightItem?.let { picksFor(picks, slots[1].slotIndex, it) }.orEmpty()
                            Text(
                                text = if (rightPicks.isEmpty()) "Допы +" else "\u2295 ${rightPicks.size}",
                                modifier = Modifier
                                    .padding(top = 4.dp)
                                    .clickable(enabled = rightItem != null && !isSpinning) { modifierSlot = slots[1].slotIndex },
                                fontSize = 12.sp,
                                color = Color(0xFFFF8A5B),
                                lineHeight = 13.sp
                            )
                        }
                    }
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Vertical padding of 110dp, half the 220dp list height, gives room above
                        // the first card and below the last one so they can scroll toward the
                        // middle.
                        LazyColumn(modifier = Modifier.width(cardWidth).height(220.dp), contentPadding = PaddingValues(vertical = 110.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reads picksSnapshot during composition, so a tap that stores the
                            // next candidate redraws its card.
                            itemsIndexed(slots) { _, slot ->
                                val value = picksSnapshot[slot.slotIndex]
                                GlassCard(modifier = Modifier.padding(horizontal = 9.dp).fillMaxWidth().height(98.dp).strictTap {
                                    // Each tap moves the slot to its next candidate that has the selected size.
                                    val options = client.candidates(slot, rule).filter { selectedSize.isEmpty() || it.sizeNamed(selectedSize) != null }
                                    if (options.isNotEmpty()) {
                                        val current = options.indexOfFirst { it.id == value }
                                        picksSnapshot[slot.slotIndex] = options[wrappedIndex(current + 1, options.size)].id
                                    }
                                }) {
                                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                        Text(visualImageForCategory(slot.categoryCode), fontSize = 26.sp, color = palette.accent)
                                        Text(slot.displayName, fontWeight = FontWeight.Bold, lineHeight = 13.sp, fontSize = 11.sp, maxLines = 2, color = palette.foreground)
                                        Text("Выбрать ›", fontSize = 11.sp, color = Color(0xFFFF8A5B))
                                        if (value != null) {
                                            // The card shows the name of the stored pick, looked
                                            // up among the slot's current candidates; an id no
                                            // longer offered shows an empty line.
                                            val option = client.candidates(slot, rule).firstOrNull { it.id == value }
                                            Text(option?.name.orEmpty(), fontSize = 11.sp, color = palette.mutedForeground)
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(36.dp))
                        // Switches only between the first and last sizes; any size in between is
                        // never chosen from here. Each switch also clears picksSnapshot through
                        // its remember key.
                        AppIconButton(onClick = { selectedSize = if (selectedSize == sizes.firstOrNull()) sizes.lastOrNull().orEmpty() else sizes.firstOrNull().orEmpty() }, modifier = Modifier.padding(bottom = 4.dp)) {
                            Icon(Icons.Default.SwapVert, null)
                        }
                    }
                }
            }

            // The summary shows the name, the averaged calories, the unit price, the required part
            // range when the combo is invalid, and the fixed-price savings.
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(name, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                    if (nutrition != null) {
                        Text(nutrition, fontSize = 11.sp, color = palette.mutedForeground)
                    }
                    if (unitPrice != null) {
                        Text(Format.money(unitPrice), fontSize = 11.sp, color = palette.mutedForeground)
                    }
                    if (!valid) {
                        Text("Нужно ${rule.minFilledParts}-${rule.maxFilledParts} частей", fontSize = 11.sp, color = palette.mutedForeground)
                    }
                    if (fixedEconomy != null && valid) {
                        Text("Разница ${Format.money(fixedEconomy)}", fontSize = 11.sp, color = palette.mutedForeground)
                    }
                }
            }

            // The row has a fixed height, so showing or hiding the hint does not move the content
            // below it.
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(20.dp), verticalAlignment = Alignment.CenterVertically) {
                if (shouldShowGuide) {
                    Text("дрыгни колесом!", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFFFF8A5B))
                }
            }

            Spacer(Modifier.height(72.dp))
        }
    }

    // A separate sheet for the item held in detail, showing its image and description; dismissing
    // it clears detail.
    detail?.let { item ->
        AppBottomSheet(title = item.name, onDismiss = { detail = null }) {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item.secureImageUrl?.let { image -> AsyncImage(image, null, modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(28.dp)), contentScale = ContentScale.Crop) }
                Text(item.description ?: "Состав указан на фото блюда.", color = palette.mutedForeground)
            }
        }
    }

    // The part is resolved only in the two-slot layout: the first slot's index maps to the left
    // item, any other index to the right item. Otherwise nothing is shown.
    modifierSlot?.let { slotIndex ->
        val part = if (halves) {
            if (slotIndex == slots[0].slotIndex) leftItem else rightItem
        } else null
        if (part != null) {
            // Each change from the modifier content is written straight into picks under the slot
            // and item id, so Save only closes the sheet and dismissing keeps the changes.
            AppBottomSheet("Допы · ${part.name}", onDismiss = { modifierSlot = null }, bottomBar = {
                PrimaryButton("Сохранить", modifier = Modifier.fillMaxWidth().padding(18.dp).strictTap { modifierSlot = null })
            }, content = {
                IngredientModifierContent(part, picksFor(picks, slotIndex, part)) { picks[slotIndex to part.id] = it }
            })
        }
    }
}
