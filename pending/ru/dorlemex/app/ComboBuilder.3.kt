/*
 * Builds the action row at the bottom of a combo builder sheet and computes price changes for
 * swapping an item into a combo slot. The row pairs a quantity stepper with an add-to-cart button
 * that shows the combo's base price. Tapping the button calls addComboToCart, which checks its
 * guards, sets isAdded, plays a haptic and a sparkle, adds one combo cart line and then dismisses
 * the sheet. The callers own the shared mutable states for quantity, selected size, busy and added
 * flags and sparkle origin; these functions only read or set them.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal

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

private fun addComboToCart(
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
        origin = sparkleOrigin.value,
        context = context,
        intensity = SparkleIntensity.RICH,
        domains = setOf(SparkleLayer.SHEET, SparkleLayer.ROOT),
        haptic = false,
        reduceMotion = reduceMotion,
    )
    // The line stores the rule's pricing strategy, fixed price and full selections, so the cart
    // can work out the combo price from them.
    client.add(
        CartLine(
            isCombo = true,
            comboName = rule.name,
            comboImageUrl = rule.imageUrl.toSecureResourceUrl(),
            sizeId = size.id,
            sizeName = selectedSize.value,
            comboRuleId = rule.id,
            comboPricingStrategy = rule.pricingStrategy,
            comboFixedPrice = rule.fixedPrice,
            quantity = quantity.intValue,
            comboSelections = selections,
        ),
    )
    // Lets the sparkle start before the sheet closes, unless motion is reduced.
    scope.launch {
        if (!reduceMotion) delay(120)
        onDismiss()
    }
}

@Composable
private fun comboBuilderRowContent(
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
                val displayedPrice = it
                Text(
                    text = displayedPrice.rub,
                    style = MobileTypo.number(17, FontWeight.ExtraBold),
                )
            }
        }
    }
}
