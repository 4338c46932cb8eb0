/*
 * Renders the checkout sheet's submit button, which on tap builds an order body from the sheet's
 * states and the client, sends it through the client's API, and shows either a spinner or the
 * label with the total. The composable reads the caller-owned MutableState holders through
 * delegates. The click handler writes back only errorText and client.submitting. submitting is
 * raised before the request and lowered on both outcomes, so the spinner lasts exactly as long as
 * the request. On success the gift and cart are cleared before onSuccess runs.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Bottom of the checkout sheet: the primary button that builds and sends the order
// and shows the order total.
@Composable
private fun CheckoutSheetContent(
    canSubmit: Boolean,
    client: Client,
    point: PublicPointDto,
    nameState: MutableState<String>,
    phone: String,
    isDelivery: Boolean,
    isPickupState: MutableState<Boolean>,
    timeState: MutableState<String>,
    availabilityState: MutableState<CheckoutAvailabilityDto?>,
    preorderTimeState: MutableState<String>,
    callBeforeState: MutableState<Boolean>,
    gift: OrderQuoteResponseDto.GiftQuoteDto?,
    deliveryComment: String,
    bonusPoints: Int,
    offer: MobileAcquisitionOfferDto?,
    options: Map<*, *>,
    dialogState: MutableState<*>,
    onSuccess: () -> Unit,
    activity: MainActivity,
    addressState: MutableState<*>,
    errorState: MutableState<String?>,
    commentState: MutableState<String>,
    promoState: MutableState<String>,
    zoneState: MutableState<*>,
    cartState: MutableState<*>,
    pickupState: MutableState<*>,
    paymentState: MutableState<*>,
    counterState: MutableIntState,
    colors: PapaPizzaColors,
    total: BigDecimal,
) {
    // Declared with var so the click handler can write into the caller's errorState; the other
    // delegates are read-only views.
    var errorText by errorState
    val name by nameState
    val comment by commentState
    val isPickupMode by isPickupState
    val time by timeState
    val availability by availabilityState
    val preorderTime by preorderTimeState
    val promo by promoState
    val callBefore by callBeforeState

    Box(Modifier.padding(16.dp)) {
        MobilePrimaryButton(
            onClick = submit@{
                // Mirrors enabled = canSubmit: when false, the handler leaves submitting and
                // errorText untouched.
                if (!canSubmit) return@submit
                // Raised before the body is built, so the next recomposition swaps the label for
                // the spinner.
                client.submitting = true
                // Clears the previous failure message before the new attempt.
                errorText = null

                // Address and zone are sent only for delivery, and the receive time is sent only
                // outside pickup mode. Skipping the call is sent only if the profile offers it.
                // For isPreorder: if availability.preorder is true and both preorderTime and time
                // are "19:30", it is true, but if the user picks "20:00" it becomes false.
                val body = CreateClientOrderBodyDto(
                    // Still a preorder only while the chosen time is the offered preorder slot.
                    isPreorder = availability?.preorder == true && preorderTime == time,
                    "",
                    pointId = point.id,
                    fulfillmentMode = client.fulfillmentMode,
                    customerName = name.trim(),
                    customerPhone = PhoneFormat.display(phone),
                    customerAddress = if (isDelivery) client.formattedFullAddress else null,
                    deliveryZoneId = if (isDelivery) client.selectedZone?.id else null,
                    comment = comment,
                    isPickup = isPickupMode,
                    requestedReceiveTime = time.takeIf { !isPickupMode },
                    promoCode = promo.nilIfBlank(),
                    deliveryComment = deliveryComment,
                    bonusPointsToSpend = bonusPoints,
                    callBeforeDelivery = callBefore && client.profile?.skipCall?.available == true,
                    applyTodaysBirthdayGift = gift != null,
                    giftPromotionId = gift?.promotionId,
                    giftSizeId = gift?.sizeId,
                    cart = client.cart.map { it.toOrderLineBody() },
                ).confirmAcquisition(offer)

                client.action {
                    // runCatching turns any thrown exception into the failure branch, so
                    // submitting is always lowered.
                    runCatching { client.api.createClientOrder(body) }
                        .onSuccess {
                            client.submitting = false
                            // Dropping the gift and the cart keeps them out of the next order.
                            client.gift = null
                            client.clearCart()
                            onSuccess()
                        }
                        .onFailure { throwed ->
                            client.submitting = false
                            // Throwable.message may be null, in which case no error text is shown.
                            errorText = throwed.message
                        }
                }
            },
            enabled = canSubmit,
            height = 56.dp,
        ) {
            if (client.submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = colors.onSaffron,
                    strokeWidth = 2.5.dp,
                )
            } else {
                // The label depends only on availability.preorder, not on whether the chosen time
                // still matches the preorder slot.
                Text(if (availability?.preorder == true) "Оформить предзаказ" else "Заказать")
                // The weighted spacer pushes the total to the trailing edge.
                Spacer(Modifier.weight(1f))
                Text(
                    total.rub,
                    style = MobileTypo.number(size = 18, weight = FontWeight.ExtraBold),
                )
            }
        }
    }
}
