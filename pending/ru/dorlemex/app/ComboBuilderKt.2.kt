/*
 * Renders the body of the combo-builder sheet as a stateless composable. The caller owns every
 * piece of state (size, locks, spinning, picks, wheel centre) and every callback; this code only
 * reads those values and writes back user choices or measurements. A size selector and a saving
 * badge come first. Then one of two layouts follows. When hasHalves is set, it shows a round wheel
 * made of two half drums, with lock buttons, reset and spin buttons, summary cards and quick-pick
 * rows. Otherwise it shows one horizontal list per slot, and each tap stores its choice in
 * slotPicks under that slot's index. While spinning is true, almost every control is disabled.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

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
    c: PapaPizzaColors,
    hasHalves: Boolean,
    leftInfoVisible: Boolean,
    slots: List<ComboSlotDto>,
    leftOptions: List<MenuItemDto>,
    size: MutableState<String>,
    rule: ComboRuleDto,
    client: Client,
    rightOptions: List<MenuItemDto>,
    leftBack: Animatable<Float, AnimationVector1D>,
    rightBack: Animatable<Float, AnimationVector1D>,
    leftPicked: MutableState<String>,
    rightPicked: MutableState<String>,
    controlsEnabled: Boolean,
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
    modifiersFor: MutableState<MenuItemDto?>,
    slotPicker: MutableState<ComboSlotDto?>,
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
                            .background(if (active) c.deepInk else c.card)
                            .clickable { size.value = item }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label turns white only on the dark active background, keeping
                        // contrast in both states.
                        Text(
                            text = item,
                            color = if (active) Color.White else c.ink,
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
                    .background(c.basilSoft)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                AppIcon(AppSymbol.TAG, c.basil, 14.dp)
                // The amount is formatted through the rub property of the BigDecimal and inserted
                // into the sentence.
                Text(
                    text = "Выгоднее на ${bestSaving.rub}, чем по отдельности",
                    color = c.basil,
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
                    color = c.ink,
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
                    color = c.muted,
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
                                        listOf(c.saffron.copy(alpha = 0.28f), Color.Transparent)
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
                                .shadow(14.dp, CircleShape, ambientColor = c.deepInk, spotColor = c.deepInk)
                                .clip(CircleShape)
                                .border(4.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Два барабана-половинки в одном ряду, между ними
                            // белая черта.
                            Row(modifier = Modifier.fillMaxSize()) {
                                // leftBack.value is read here, so every frame of the left
                                // animation recomposes this drum with the new offset. The
                                // pointerInput keys (options, lock flag, spinning) restart the
                                // gesture handler whenever one changes, so the handler always runs
                                // with current values. With weight 1f each half takes half the
                                // wheel, 114 dp of 228.
                                KineticHalfDrum(
                                    leftOptions,
                                    leftBack.value,
                                    diam,
                                    true,
                                    controlsEnabled,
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
                                    rightBack.value,
                                    diam,
                                    false,
                                    controlsEnabled,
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
                        AppIcon(AppSymbol.ARROWS_VERTICAL, c.muted, 14.dp)
                        Text(
                            text = "Крутите половинки вверх или вниз",
                            color = c.muted,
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
                        color = c.ink,
                        style = MobileTypo.display(14, FontWeight.Bold)
                    )
                }
                // Spin is enabled only when no spin is running and at least one half is unlocked.
                // Its label switches to the in-progress text for the whole spin.
                MobileSecondaryButton(onSpin, Modifier.weight(1f), !spinning.value && !bothLocked, 44.dp) {
                    Text(
                        text = if (spinning.value) "Крутим…" else "Крутить",
                        color = if (bothLocked) c.muted else c.ink,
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
                // two taps open editors only by setting modifiersFor to the item or slotPicker to
                // the slot. Together with IntrinsicSize.Max on the Row, fillMaxHeight makes both
                // cards as tall as the taller one.
                HalfSummaryCard(
                    slots[0].label ?: "Левая",
                    left,
                    size.value,
                    leftLocked.value,
                    if (left != null) picksFor(slots[0].slotIndex, left).sumOf { it.quantity } else 0,
                    !spinning.value,
                    { modifiersFor.value = left },
                    { slotPicker.value = slots[0] },
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
                // Same wiring for the right half. When right is null, tapping the modifier action
                // sets modifiersFor to null.
                HalfSummaryCard(
                    slots[1].label ?: "Правая",
                    right,
                    size.value,
                    rightLocked.value,
                    if (right != null) picksFor(slots[1].slotIndex, right).sumOf { it.quantity } else 0,
                    !spinning.value,
                    { modifiersFor.value = right },
                    { slotPicker.value = slots[1] },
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
                            color = c.ink,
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
                                        .background(if (picked) c.deepInk else c.card)
                                        .clickable { slotPicks[slot.slotIndex] = item }
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    color = if (picked) Color.White else c.ink,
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
