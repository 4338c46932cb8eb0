/*
 * Shows the checkout bottom sheet, which gathers the order form, reloads the pickup or delivery
 * schedule, prices the order and decides whether it can be submitted. Two background loops feed
 * it: one reloads the schedule for the current point, order type and zone, and one asks the server
 * to quote the current form inputs. Every total shown is worked out from the server quote only
 * when the draft stored with that quote equals the current inputs; otherwise the quote passed in
 * is used. The computed values and state holders go to the header, content and footer, and to an
 * acceptance dialog for an app-only offer.
 */
package ru.dorlemex.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun CheckoutSheet(c: Client, activity: MainActivity, promoCode: String?, quote: OrderQuoteResponseDto?, giftSelected: Boolean, onDismiss: () -> Unit) {
    val colors = MobilePalette.current
    // Without a selected point of sale nothing is drawn.
    val point = c.point ?: return
    val checkoutCoupon = c.checkoutAdventCoupon?.takeIf { it.code == promoCode }
    // A checkout coupon only counts while it is still the client's coupon and usable in the current scope.
    val couponUsable = checkoutCoupon == null || c.adventCoupon === checkoutCoupon && checkoutCoupon.isUsable(c.currentAdventScope())
    val isDelivery = c.fulfillmentMode == "DELIVERY"
    // buildMap is rebuilt on every recomposition, but maps compare by content. So the remember
    // keys below reset the schedule state only when the point, order type or delivery zone
    // actually changes.
    val scheduleRequest = buildMap<String, String> {
        put("pointOfSaleId", point.id)
        put("orderType", c.fulfillmentMode)
        if (isDelivery) {
            c.selectedZone?.id?.let { zoneId -> put("deliveryZoneId", zoneId) }
        }
    }
    val availability = remember(scheduleRequest) { mutableStateOf<CheckoutAvailabilityDto?>(null) }
    val isAsap = remember(scheduleRequest) { mutableStateOf(true) }
    val selectedSlot = remember(scheduleRequest) { mutableStateOf<String?>(null) }
    val confirmedSlot = remember(scheduleRequest) { mutableStateOf<String?>(null) }
    // This counter has no key, so it survives a change of schedule request. Raising it elsewhere
    // restarts the loading loop.
    val scheduleAttempt = remember { mutableIntStateOf(0) }
    val scheduleError = remember(scheduleRequest) { mutableStateOf(false) }
    // The schedule is re-read every 60 s while the sheet stays open; a failed load clears it
    // and flags an error.
    LaunchedEffect(scheduleRequest, scheduleAttempt.intValue) {
        while (true) {
            try {
                checkoutSheetDisplaySchedule(availability, confirmedSlot, isAsap, selectedSlot, scheduleError, checkoutSheetLoadSchedule(c, scheduleRequest))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { availability.value = null; confirmedSlot.value = null; scheduleError.value = true }
            delay(60_000)
        }
    }
    // Keyed on the profile id, so signing in or out refills the name and phone from the profile.
    // When the profile values are blank, the cached guest values are used.
    val guestName = remember(c.profile?.id) { mutableStateOf(c.profile?.fullName.nilIfBlank() ?: c.cache.getString("guestName", "").orEmpty()) }
    val phoneDigits = remember(c.profile?.id) { mutableStateOf(TextFieldValue(PhoneFormat.extractTenDigits(c.profile?.phoneNumber.nilIfBlank() ?: c.cache.getString("guestPhone", "").orEmpty()))) }
    val paymentMethod = remember { mutableStateOf(c.lastPaymentMethod) }
    val comment = remember { mutableStateOf("") }
    // Skip-call is preselected only when it was chosen last time and the profile reports it as
    // available. A null availability counts as not available.
    val skipCall = remember(c.profile?.id) { mutableStateOf(c.lastSkipCall && c.profile?.skipCall?.available == true) }
    val loyaltyPointsToSpend = remember { mutableIntStateOf(0) }
    val gift = remember { mutableStateOf<OrderGiftDto?>(null) }
    val mobileAcquisitionOfferVisible = remember(c.profile?.id) { mutableStateOf<PendingMobileAcquisition?>(null) }
    val acquisitionQuote = remember { mutableStateOf<OrderQuoteResponseDto?>(null) }
    val acquisitionQuoteDraft = remember { mutableStateOf<AcquisitionDraft?>(null) }
    val acquisitionQuoteAttempt = remember { mutableIntStateOf(0) }
    val acquisitionQuoteFailed = remember { mutableStateOf(false) }
    val acquisitionQuoteNeedsRefresh = remember { mutableStateOf(false) }
    // These discounts come from the quote passed in, not from the server quote below. Redeemable
    // points feed into that server request, so this keeps the request from depending on its own
    // response.
    val weeklyDishDiscount = quote?.weeklyDishDiscount ?: BigDecimal.ZERO
    val checkoutPromoDiscount = quote?.promo?.takeIf { it.valid }?.resolvedDiscount ?: BigDecimal.ZERO
    val preSpendSubtotal = (c.cartItemsTotal - weeklyDishDiscount - checkoutPromoDiscount).coerceAtLeast(BigDecimal.ZERO)
    val redeemable = remember(c.profile, point, c.cartItemsTotal, preSpendSubtotal, checkoutCoupon) {
        // Zero for guests, when a checkout coupon applies, or when client spending is not enabled
        // (null counts as not enabled). Otherwise the balance is capped by maxPaymentPercent of
        // the cart total, 30 when unset, rounded down, and by the pre-spend subtotal. For example,
        // a cart of 1234.5 gives a cap of 370, so a balance of 500 yields 370.
        if (checkoutCoupon != null || c.profile == null || point.loyaltyClientSpendingEnabled != true) 0 else (c.profile?.loyalty?.balance ?: c.profile?.loyaltyPoints ?: 0).let { balance -> if (balance <= 0) 0 else minOf(balance, minOf((c.cartItemsTotal.multiply(BigDecimal(point.maxPaymentPercent ?: 30)).divide(BigDecimal(100), 0, RoundingMode.DOWN)).toInt(), preSpendSubtotal.floorInt)).coerceAtLeast(0) }
    }
    // The stored choice is left as it is, but it is clamped whenever redeemable shrinks.
    val effectiveLoyaltyPointsToSpend = loyaltyPointsToSpend.intValue.coerceIn(0, redeemable)
    // There is no request for guests, for an unusable coupon, when not signed in, for an empty
    // cart, for a phone number that is not 10 digits, or for a scheduled order with no slot.
    val acquisitionQuoteRequest = c.profile?.id?.let { userId ->
        if (!couponUsable || !c.api.signedIn || c.cart.isEmpty() || phoneDigits.value.text.length != 10 ||
            !isAsap.value && selectedSlot.value == null) null else {
            // The slot is sent only for a scheduled order.
            AcquisitionDraft(
                userId,
                OrderQuoteBodyDto(
                    point.id,
                    c.cart.map { item -> item.toOrderLineBody() },
                    isAsap.value,
                    if (isAsap.value) null else selectedSlot.value,
                    promoCode,
                    PhoneFormat.display(phoneDigits.value.text),
                    effectiveLoyaltyPointsToSpend
                )
            )
        }
    }
    // An offer is shown only when the stored quote was made for exactly the current inputs, so a
    // reply for older inputs is never displayed.
    val displayedAcquisitionOffer = acquisitionQuote.value?.mobileAcquisition?.takeIf { acquisitionQuoteRequest != null && acquisitionQuoteDraft.value == acquisitionQuoteRequest }
    val hasMobileAcquisitionContent = quote?.mobileAcquisition?.isActive() == true
    // Submission waits for a fresh quote only when one matters: an active app offer, a requested
    // refresh, or a selected gift. A failed quote ends the wait.
    val waitingForMobileAcquisitionQuote = acquisitionQuoteRequest != null
            && (hasMobileAcquisitionContent || acquisitionQuoteNeedsRefresh.value || giftSelected)
            && acquisitionQuoteDraft.value != acquisitionQuoteRequest
            && !acquisitionQuoteFailed.value
    // A debounce lets typing settle before the server prices the order
    // (225 ms after the last keystroke).
    LaunchedEffect(acquisitionQuoteRequest, acquisitionQuoteAttempt.intValue) {
        acquisitionQuoteFailed.value = false
        val request = acquisitionQuoteRequest
        // With no request, the stored quote is cleared so that nothing stale can match later.
        if (request == null) {
            acquisitionQuote.value = null
            acquisitionQuoteDraft.value = null
            return@LaunchedEffect
        }
        try {
            // A new key cancels the effect during this delay, so only the last input in a burst
            // reaches the server.
            delay(225)
            acquisitionQuote.value = codec.decodeFromJsonElement(
                OrderQuoteResponseDto.serializer(),
                c.api.call("client/orders/quote", "POST", codec.encodeToJsonElement(OrderQuoteBodyDto.serializer(), request.body), true)
            )
            // The draft is recorded only after a successful reply, so a matching draft always
            // means a quote for those inputs.
            acquisitionQuoteDraft.value = request
            acquisitionQuoteNeedsRefresh.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // On failure, the failed flag stops the wait. Raising acquisitionQuoteAttempt
            // elsewhere retries the same request.
            acquisitionQuote.value = null
            acquisitionQuoteDraft.value = null
            acquisitionQuoteFailed.value = true
        }
    }
    // The breakdown follows the server quote when it matches the current inputs and
    // falls back to the given quote otherwise; every summand is an exact BigDecimal.
    val displayedOrderQuote = acquisitionQuote.value.takeIf { acquisitionQuoteRequest != null && acquisitionQuoteDraft.value == acquisitionQuoteRequest } ?: quote
    val displayedWeeklyDishDiscount = displayedOrderQuote?.weeklyDishDiscount ?: BigDecimal.ZERO
    val displayedPromoDiscount = displayedOrderQuote?.promo?.takeIf { it.valid }?.resolvedDiscount ?: BigDecimal.ZERO
    val spendableSubtotal = (c.cartItemsTotal - displayedWeeklyDishDiscount - displayedPromoDiscount).coerceAtLeast(BigDecimal.ZERO)
    val baseTotal = (spendableSubtotal - (displayedAcquisitionOffer?.discount ?: BigDecimal.ZERO)).coerceAtLeast(BigDecimal.ZERO)
    // Delivery is priced from the subtotal taken before the app discount and the points.
    val deliveryCharge = c.deliveryCost(spendableSubtotal)
    // The gift counts only when it is selected, the quote is current (or no request can be made)
    // and it confirms the gift in the quote passed in.
    val freshGift = displayedOrderQuote?.gift?.takeIf { giftSelected && (acquisitionQuoteRequest == null || acquisitionQuoteDraft.value == acquisitionQuoteRequest) && it.confirmsSelection(quote?.gift) }
    val giftPrice = freshGift?.giftPrice ?: BigDecimal.ZERO
    // Points are taken from the base total and the result is clamped at zero before the gift and
    // delivery are added, so points never cover those. For example, base 800 minus 300 points is
    // 500, and with delivery 150 the total is 650.
    val grandTotal = (baseTotal - BigDecimal(effectiveLoyaltyPointsToSpend))
        .coerceAtLeast(BigDecimal.ZERO)
        .add(giftPrice)
        .add(deliveryCharge)
    // A checkout coupon must be confirmed by a server quote for the current inputs.
    val couponConfirmed = checkoutCoupon == null || acquisitionQuoteRequest != null && acquisitionQuoteDraft.value == acquisitionQuoteRequest && acquisitionQuote.value?.promo?.valid == true
    // If availability marks a preorder, the selected slot must also equal the slot confirmed by
    // the schedule.
    val canSubmit = couponUsable && couponConfirmed && c.cart.isNotEmpty()
            && !c.submitting && !waitingForMobileAcquisitionQuote
            && guestName.value.trim().length >= 2
            && phoneDigits.value.text.length == 10 && (!isDelivery || c.deliveryStreet.trim().isNotEmpty() && (c.activeZones.isEmpty() || c.selectedZone != null)) && availability.value != null
            && (isAsap.value || selectedSlot.value != null)
            && (availability.value == null || availability.value?.preorder != true
            || selectedSlot.value != null && confirmedSlot.value == selectedSlot.value)
    val pendingAcquisition = mobileAcquisitionOfferVisible.value
    // The dialog appears while a pending app offer is held. Dismissing it clears that holder.
    if (pendingAcquisition != null) {
        // A missing expected discount is shown as zero.
        val acquisitionOfferDiscount = pendingAcquisition.order.expectedMobileAcquisitionDiscount ?: BigDecimal.ZERO
        val acquisitionOfferReward =
            mobileAcquisitionCashbackLabel(
                pendingAcquisition.order.expectedMobileAcquisitionCashbackBonusPercent,
                pendingAcquisition.order.expectedMobileAcquisitionCashbackMultiplier
            )
        AlertDialog(
            onDismissRequest = { dismissMobileAcquisitionOffer(c, mobileAcquisitionOfferVisible) },
            confirmButton = {
                MobileAcquisitionConfirmButton(c, pendingAcquisition, mobileAcquisitionOfferVisible, onDismiss, activity, acquisitionQuote, acquisitionQuoteDraft, acquisitionQuoteFailed, acquisitionQuoteNeedsRefresh, acquisitionQuoteAttempt, gift)
            },
            dismissButton = { MobileAcquisitionDismissButton(c, mobileAcquisitionOfferVisible) },
            title = { Text("Приложение") },
            text = { MobileAcquisitionOfferText(acquisitionOfferDiscount, acquisitionOfferReward) }
        )
    }
    // The footer receives the submit gate and the grand total, along with every input it needs to
    // place the order.
    AppBottomSheet(
        "Оформление",
        { dismissCheckoutSheet(c, onDismiss) },
        { CheckoutSheetHeaderAction(colors, c, onDismiss) },
        { CheckoutSheetFooter(canSubmit, c, point, guestName, phoneDigits.value.text, isDelivery, isAsap, selectedSlot, availability, confirmedSlot, skipCall, freshGift, promoCode, effectiveLoyaltyPointsToSpend, displayedAcquisitionOffer, scheduleRequest, scheduleError, onDismiss, activity, mobileAcquisitionOfferVisible, gift, paymentMethod, comment, acquisitionQuote, acquisitionQuoteDraft, acquisitionQuoteFailed, acquisitionQuoteNeedsRefresh, acquisitionQuoteAttempt, colors, grandTotal) }
    ) {
        // The content receives both the raw loyalty choice holder, so it can change the choice,
        // and the clamped value, for display.
        CheckoutSheetContent(isDelivery, point, c, colors, checkoutCoupon, couponUsable, couponConfirmed, acquisitionQuoteRequest, activity, spendableSubtotal, isAsap, availability, selectedSlot, scheduleError, scheduleAttempt, confirmedSlot, guestName, phoneDigits, skipCall, redeemable, effectiveLoyaltyPointsToSpend, loyaltyPointsToSpend, displayedAcquisitionOffer, paymentMethod, comment, displayedWeeklyDishDiscount, displayedPromoDiscount, promoCode, waitingForMobileAcquisitionQuote, hasMobileAcquisitionContent, giftSelected, giftPrice, freshGift, deliveryCharge, acquisitionQuoteFailed, acquisitionQuoteNeedsRefresh, acquisitionQuoteAttempt, grandTotal, acquisitionQuoteDraft, acquisitionQuote, gift)
    }
}
