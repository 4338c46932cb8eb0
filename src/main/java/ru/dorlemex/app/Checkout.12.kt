/*
 * Drives the bonus-spending part of checkout: small handlers write into Compose state holders
 * passed in by the caller, and BonusSection renders a slider and three preset chips that route
 * every change through those handlers. When the client is not signed in or has no available
 * bonuses, it shows a cashback hint instead. The composable displays the spent parameter but
 * writes to spentState, so the caller must pass spent from that same state for the slider and
 * chips to reflect changes.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlin.math.roundToInt

private fun onStringChanged(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onFieldValueChanged(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun onSkipCallToggled(
    client: Client,
    skipCallState: MutableState<Boolean>,
    checked: Boolean,
) {
    skipCallState.value = checked
    // Both the screen state and the client are updated here, so one toggle changes the switch and
    // informs the client together.
    client.updateLastSkipCall(checked)
}

private fun setSpentFromSlider(spentState: MutableIntState, value: Float) {
    // The slider reports floats, and rounding to the nearest whole number keeps spent an integer
    // bonus amount; for example, 12.6 becomes 13.
    spentState.value = value.roundToInt()
}

private fun resetSpent(spentState: MutableIntState) {
    spentState.value = 0
}

private fun setHalfSpent(available: Int, spentState: MutableIntState) {
    // Integer division rounds down, so 7 available bonuses give 3.
    spentState.value = available / 2
}

private fun setMaxSpent(available: Int, spentState: MutableIntState) {
    spentState.value = available
}

// Bonus spending controls for signed-in users with a balance; otherwise a cashback hint.
@Composable
private fun ColumnScope.BonusSection(
    client: Client,
    available: Int,
    spent: Int,
    c: PapaPizzaColors,
    spentState: MutableIntState,
    offer: MobileAcquisitionOfferDto?,
    point: PublicPointDto,
) {
    if (client.api.signedIn && available > 0) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Списать бонусы", color = c.ink, style = MobileTypo.text(15, FontWeight.Medium))
            Text(
                MoneyFormat.discount(BigDecimal(spent)),
                color = c.basil,
                style = MobileTypo.number(18, FontWeight.ExtraBold),
            )
        }
        Slider(
            value = spent.toFloat(),
            onValueChange = { setSpentFromSlider(spentState, it) },
            valueRange = 0f..available.toFloat(),
            colors = SliderDefaults.colors(c.ultramarine, c.ultramarine),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BonusChip("Не списывать", spent == 0) { resetSpent(spentState) }
            // The available > 1 guard keeps this chip unselected when available is 1. In that case
            // 1 / 2 is 0, which would otherwise match the "Не списывать" chip at the same time.
            BonusChip("Половину", spent == available / 2 && available > 1) { setHalfSpent(available, spentState) }
            BonusChip("Максимум", spent == available) { setMaxSpent(available, spentState) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(AppSymbol.GIFT, c.basil, 18.dp)
            // A promotional cashback label takes priority over the point's percentage. If neither
            // is set, the hint falls back to 5.
            val text = offer?.cashbackLabel?.let { "Кешбэк по акции: $it после выполнения заказа" }
                ?: "Начислим до ${point.cashbackPercent ?: 5}% бонусами после выполнения заказа"
            Text(text, color = c.basil, style = MobileTypo.text(14, FontWeight.Medium))
        }
    }
}
