/*
 * Suspending checkout action that reloads the schedule, checks that the order body still matches
 * it, and then places the order through the client. The fresh schedule is written into the shared
 * Compose states before the check, so the sheet shows the current slots even when the order is
 * refused. Failures land in those same states: a pending acquisition is stored for later recovery,
 * an acquisition conflict resets the quote for a requote, and any other failure becomes a submit
 * error message. The client's submitting flag is cleared on every exit, early returns included.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException

internal class CheckoutSheetPlaceOrder(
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
  private val pendingAppOrder: MutableState<PendingMobileAcquisition?>,
  private val acquisitionQuote: MutableState<OrderQuoteResponseDto?>,
  private val pricedDraft: MutableState<AcquisitionDraft?>,
  private val acquisitionFailed: MutableState<Boolean>,
  private val needsAcquisitionRequote: MutableState<Boolean>,
  private val acquisitionRetry: MutableIntState,
  private val submitError: MutableState<String?>,
) : suspend () -> Unit {
  override suspend fun invoke() {
                try {
                  val fresh = loadSchedule(client, scheduleRequest)
                  displaySchedule(availability, confirmedSlot, isAsap, selectedSlot, scheduleError, fresh)
                  // Refuses the order when the preorder status differs, when a scheduled time is
                  // no longer offered, or when a preorder's confirmed slot no longer equals the
                  // requested time. error throws an IllegalStateException, and the generic catch
                  // below turns it into submitError.
                  if (body.preorderConfirmed != fresh.preorder ||
                    (!body.isAsap && body.deliveryTime !in fresh.slots) ||
                    (fresh.preorder && confirmedSlot.value != body.deliveryTime)
                  ) error("Доступное время изменилось. Проверьте дату и время заказа.")
                  client.place(body)
                  onDismiss()
                  activity.notifications()
                } catch (e: CancellationException) {
                  // Rethrown so that coroutine cancellation propagates instead of showing up as an
                  // order error.
                  throw e
                } catch (e: Exception) {
                  if (e is PendingMobileAcquisition) {
                    pendingAppOrder.value = e
                    return
                  }
                  if (isMobileAcquisitionConflict(e)) {
                    acquisitionQuote.value = null
                    pricedDraft.value = null
                    acquisitionFailed.value = false
                    needsAcquisitionRequote.value = true
                    // Incrementing gives observers a changed value even when the other states
                    // already held these values.
                    acquisitionRetry.intValue += 1
                    submitError.value =
                      "Условия акции изменились. Проверьте итог и подтвердите заказ заново."
                    return
                  }
                  // An IOException gets a fixed retry hint. Other failures try readableReason,
                  // then promoReason, then the raw message, then a default text.
                  submitError.value = if (e is IOException)
                    "Нет связи с сервером — заказ не потерян, нажмите «Заказать» ещё раз."
                  else OrderFailure.readableReason(e.localizedMessage)
                    ?: OrderFailure.promoReason(e.localizedMessage)
                    ?: e.localizedMessage ?: "Не удалось отправить заказ."
                } finally { client.submitting = false }
              }
}
