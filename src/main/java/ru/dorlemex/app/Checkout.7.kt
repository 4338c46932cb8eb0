/*
 * Holds the checkout-screen helpers for a Compose UI. Named extension properties read and write
 * the value of each MutableState holder. A schedule loader posts to the availability endpoint, and
 * a reconciler applies the new schedule to the form state. The buttons and the back link are
 * disabled while client.submitting is true. Submission sets that flag before passing the built
 * action to client.action. The reset and cancel helpers clear the pending acquisition, and the
 * shared state is the Client's submitting flag plus the holders passed in by the caller.
 */
package ru.dorlemex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Function form of the read, used in displaySchedule to capture the previous schedule before the
 * property setter replaces it.
 */
private fun MutableState<CheckoutAvailabilityDto?>.schedule(): CheckoutAvailabilityDto? = value

/**
 * Each property below is a plain alias for value, so writes go straight to the state holder and
 * trigger recomposition like a direct assignment.
 */
private var MutableState<CheckoutAvailabilityDto?>.schedule: CheckoutAvailabilityDto?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag: Boolean
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.slot: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.comment: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.promo: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableIntState.count: Int
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.email: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.name: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.phone: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.message: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<TextFieldValue>.text: TextFieldValue
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.submitting: Boolean
    get() = value

    set(value) {
        this.value = value
    }

private var MutableIntState.step: Int
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<String?>.schedule: String?
    get() = value

    set(value) {
        this.value = value
    }

private var MutableState<OrderQuoteResponseDto?>.offer: OrderQuoteResponseDto?
    get() = value

    set(value) {
        this.value = value
    }

internal var MutableState<Boolean>.opened: Boolean
    get() = value

    set(value) {
        this.value = value
    }

internal var MutableState<Boolean>.loading: Boolean
    get() = value

    set(value) {
        this.value = value
    }
/**
 * Keeps pending while a submission is in flight, so a running submit never loses the payload it is
 * retrying.
 */
internal fun resetPendingIfIdle(
    client: Client,
    pending: MutableState<PendingMobileAcquisition?>,
) {
    if (!client.submitting) {
        pending.value = null
    }
}

@Composable
private fun receiptLines(value: BigDecimal, cashback: String?) {
    // The discount line appears only for a strictly positive value: zero or a negative amount
    // hides it, while 150.00 shows it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("После предыдущей попытки нет подтверждения. Повторим только прежний заказ, не создавая второй.")
        if (value.signum() > 0) Text("Прежняя скидка: " + MoneyFormat.discount(value))
        if (cashback != null) Text("Кешбэк за первый заказ: $cashback")
    }
}
/**
 * Sends the string map as a JSON object and decodes the reply with the same codec; errors from the
 * call or the decode propagate to the caller.
 */
private suspend fun loadSchedule(
    client: Client,
    payload: Map<String, String>,
): CheckoutAvailabilityDto {
    val value = client.api.call("client/orders/availability", "POST", codec.encodeToJsonElement(payload))
    return codec.decodeFromJsonElement(value)
}
private fun displaySchedule(
    schedule: MutableState<CheckoutAvailabilityDto?>,
    error: MutableState<String?>,
    asap: MutableState<Boolean>,
    slot: MutableState<String?>,
    reviewed: MutableState<Boolean>,
    value: CheckoutAvailabilityDto,
) {
    // The old notice must be read before the assignment below; the error is cleared only when the
    // notice actually changed.
    if (schedule.schedule()?.notice != value.notice) error.message = null
    schedule.schedule = value
    // A preorder-only schedule turns ASAP delivery off.
    if (value.preorder) asap.flag = false
    // A null or vanished selection falls back to the first slot, or to null if none are offered;
    // for example, with slots 12:00 and 12:30 and a selection of 11:30, the choice becomes 12:00.
    if (value.slots.contains(slot.slot).not()) {
        slot.slot = value.slots.firstOrNull()
        error.message = null
    }
    // Any schedule change, even an identical one, requires the user to review the order again.
    reviewed.flag = false
}

@Composable
private fun submitButton(
    client: Client,
    payload: PendingMobileAcquisition,
    pending: MutableState<PendingMobileAcquisition?>,
    clear: () -> Unit,
    host: MainActivity,
    error: MutableState<String?>,
    agreed: MutableState<Boolean>,
    impossible: MutableState<String?>,
    reviewed: MutableState<Boolean>,
    step: MutableIntState,
    offer: MutableState<OrderQuoteResponseDto?>,
) {
    TextButton(
        onClick = remember(client, payload, pending, clear, host) {
            {
                // The flag is set before dispatch, so this button, the cancel button and the back
                // link are all disabled immediately.
                client.submitting = true
                client.action(
                    submitOrderAction(
                        client,
                        payload,
                        clear,
                        host,
                        pending,
                        error,
                        agreed,
                        impossible,
                        reviewed,
                        step,
                        offer,
                    ),
                )
            }
        },
        enabled = !client.submitting,
    ) { Text("Отправить заявку") }
}

@Composable
private fun cancelButton(
    client: Client,
    pending: MutableState<PendingMobileAcquisition?>,
) {
    // Dropping pending discards the retry payload, so the next submission starts from a fresh
    // quote instead of repeating the earlier order.
    TextButton(
        onClick = remember(pending) { { pending.value = null } },
        enabled = !client.submitting,
    ) { Text("Обновить расчет") }
}
// Runs the action only while no order is being submitted.
private fun gate(client: Client, action: () -> Unit) {
    if (client.submitting.not()) action()
}
@Composable
private fun Back(
    palette: PapaPizzaColors,
    client: Client,
    clear: () -> Unit,
) {
    Text(
        "Назад",
        color = palette.ultramarine,
        style = MobileTypo.text(15, FontWeight.SemiBold),
        modifier = Modifier.clickable(
            enabled = !client.submitting,
            onClick = remember(clear, client) {
                {
                    // The form state is cleared first, and only then does the screen switch back
                    // to the cart.
                    clear()
                    client.showsCart = true
                }
            },
        ),
    )
}
