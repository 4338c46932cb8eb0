/*
 * Submits a checkout order as a suspend action. It first reloads the delivery schedule and shows
 * it. It then checks that the chosen time still fits that schedule, and only then places the
 * order. Any failure becomes a readable message in submitError, and the client's submitting flag
 * is cleared on every exit.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException

class CheckoutSubmit(
    private val body: CreateClientOrderBodyDto,
    private val client: Client,
    private val onDismiss: () -> Unit,
    private val activity: MainActivity,
    private val scheduleRequest: Map<String, String>,
    private val availability: MutableState<CheckoutAvailabilityDto?>,
    private val confirmedSlot: MutableState<String?>,
    private val isAsap: MutableState<Boolean>,
    private val selectedSlot: MutableState<String?>,
    private val scheduleError: MutableState<Boolean>,
    private val submitError: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val schedule = loadSchedule(client, scheduleRequest)
            displaySchedule(availability, confirmedSlot, isAsap, selectedSlot, scheduleError, schedule)
            // The schedule is reloaded so that an order is not placed for a slot that is no longer offered.
            val slotStillAvailable = body.preorderConfirmed == schedule.preorder &&
                (body.isAsap || schedule.slots.contains(body.deliveryTime)) &&
                (!schedule.preorder ||
                    confirmedSlot.value == body.deliveryTime)
            // Passes only if the preorder flag matches the schedule and the order is ASAP or for a
            // listed slot. A preorder also needs confirmedSlot to equal the requested time. For
            // example, a preorder for "12:00" fails if confirmedSlot holds another value after the
            // reload.
            check(slotStillAvailable) {
                "Доступное время изменилось. Проверьте дату и время заказа."
            }
            // The dialog closes and notifications run only if place returns without throwing.
            client.place(body)
            onDismiss()
            activity.notifications()
        } catch (error: CancellationException) {
            // Coroutine cancellation is rethrown so it is not shown as an order error.
            throw error
        } catch (error: Exception) {
            submitError.value =
                if (error is IOException) {
                    "Нет связи с сервером — заказ не потерян, нажмите «Заказать» ещё раз."
                } else {
                    // Other failures, including a failed slot check, try the two OrderFailure
                    // mappings, then the raw message, then a generic text.
                    OrderFailure.readableReason(error.localizedMessage)
                        ?: OrderFailure.promoReason(error.localizedMessage)
                        ?: error.localizedMessage
                        ?: "Не удалось отправить заказ."
                }
        } finally {
            // This runs after success, failure and cancellation alike, so the submit flag is not
            // left set.
            client.submitting = false
        }
    }
}
