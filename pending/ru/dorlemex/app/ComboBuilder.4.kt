/*
 * Glue between the two-half combo builder screen and its state holders: event handlers write taps,
 * picked dishes, search text, measured sizes and offsets into MutableState objects through setter
 * helpers, and small composables render notice and button rows. Most functions come in
 * first/second pairs that differ only in which expansion flag they flip, which of slots[0] or
 * slots[1] they use, or the true/false flag passed on to spinHalfTo. Pricing and spinning are
 * delegated to priceDelta and spinHalfTo with the chosen slot. Every second-half function indexes
 * slots[1], so the slots list needs at least two entries.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal

// Stores the measured sheet size as a float Size.
internal fun onSheetSizeChanged(state: MutableState<Size>, size: IntSize) {
    setSheetSize(state, Size(size.width.toFloat(), size.height.toFloat()))
}

internal fun onSearchSelected(search: String, state: MutableState<String>) {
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
    // A null dish leaves the current pick untouched; clearPicked is the only function shown that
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
): BigDecimal = priceDelta(basePrice, selections, rule, state, slots[0].slotIndex, item)

internal fun onFirstHalfSpun(
    haptic: HapticFeedback,
    client: Client,
    interactedState: MutableState<Boolean>,
    slots: List<ComboSlotDto>,
    selections: List<ComboPartSelection>,
    firstAnimatable: Animatable<Float, AnimationVector1D>,
    secondAnimatable: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    locked: Boolean,
    id: String,
) {
    // The interaction is marked before the spin starts, and the haptic feedback fires last. The
    // literal true passed to spinHalfTo is the only argument that differs from onSecondHalfSpun.
    markInteracted(client, interactedState)
    spinHalfTo(slots, selections, firstAnimatable, secondAnimatable, scope, firstState, secondState, locked, true, id)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

internal fun secondHalfPriceDelta(
    slots: List<ComboSlotDto>,
    basePrice: BigDecimal,
    selections: List<ComboPartSelection>,
    rule: ComboRuleDto,
    state: MutableState<String>,
    item: MenuItemDto,
): BigDecimal = priceDelta(basePrice, selections, rule, state, slots[1].slotIndex, item)

internal fun onSecondHalfSpun(
    haptic: HapticFeedback,
    client: Client,
    interactedState: MutableState<Boolean>,
    slots: List<ComboSlotDto>,
    selections: List<ComboPartSelection>,
    firstAnimatable: Animatable<Float, AnimationVector1D>,
    secondAnimatable: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    locked: Boolean,
    id: String,
) {
    markInteracted(client, interactedState)
    // Passes false where onFirstHalfSpun passes true; all other arguments reach spinHalfTo
    // unchanged.
    spinHalfTo(slots, selections, firstAnimatable, secondAnimatable, scope, firstState, secondState, locked, false, id)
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
