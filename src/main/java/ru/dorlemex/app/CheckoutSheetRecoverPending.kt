/*
 * Suspending action that asks the client to recover a previously pending mobile order and then
 * closes the sheet. Every outcome except cancellation clears the stored pending order, so it is
 * not offered for recovery again. A conflict also resets the quote and draft, flags a requote and
 * bumps the retry counter, as the place-order conflict path does. Other failures show the
 * exception message. The submitting flag is reset in finally.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class CheckoutSheetRecoverPending(
  private val client: Client,
  private val pending: PendingMobileAcquisition,
  private val onDismiss: () -> Unit,
  private val activity: MainActivity,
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
                  client.recoverPendingMobileOrder(pending)
                  pendingAppOrder.value = null
                  onDismiss()
                  activity.notifications()
                } catch (e: CancellationException) {
                  // Rethrown without clearing pendingAppOrder, so the pending order stays
                  // available for a later attempt.
                  throw e
                } catch (e: Exception) {
                  if (isMobileAcquisitionConflict(e)) {
                    pendingAppOrder.value = null
                    acquisitionQuote.value = null
                    pricedDraft.value = null
                    acquisitionFailed.value = false
                    needsAcquisitionRequote.value = true
                    acquisitionRetry.intValue += 1
                    submitError.value =
                      "Прежний заказ не принят. Условия акции изменились; проверьте итог и подтвердите заново."
                    return
                  }
                  pendingAppOrder.value = null
                  submitError.value = e.localizedMessage
                    ?: "Не удалось проверить прежний заказ."
                } finally { client.submitting = false }
              }
}
