/*
 * Builds the checkout sheet as one column of section cards from values and state holders the
 * caller owns and passes in. User actions are passed on to handlers: mode selection, the skip-call
 * switch, coupon retry and the policy link. Which cards appear follows from the inputs, for
 * example whether this is delivery, the point's skip-call threshold, its loyalty flag, and the
 * coupon's availability and check state. The segmented control's index becomes a mode string on
 * the client, and the caller then passes the resulting isDelivery flag back in.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Content of the checkout bottom sheet: fulfillment mode, address or pickup point,
// time, recipient, skip-call option, bonuses, payment, comment, totals and notices.
@Composable
private fun CheckoutSheetContent(
    isDelivery: Boolean,
    point: PublicPointDto,
    client: Client,
    colors: PapaPizzaColors,
    coupon: AdventCoupon?,
    couponAvailable: Boolean,
    couponConfirmed: Boolean,
    draft: AcquisitionDraft,
    activity: MainActivity,
    deliveryAmount: BigDecimal,
    asapState: MutableState<*>,
    scheduledDate: MutableState<*>,
    scheduledTime: MutableState<*>,
    timePickerOpen: MutableState<*>,
    slotIndex: MutableIntState,
    pickupHours: MutableState<*>,
    recipientName: MutableState<*>,
    recipientPhone: MutableState<*>,
    skipCallChecked: MutableState<Boolean>,
    bonusBalance: Int,
    bonusToSpend: Int,
    bonusSpendIndex: MutableIntState,
    offer: MobileAcquisitionOfferDto?,
    paymentMethod: MutableState<*>,
    comment: MutableState<*>,
    itemsTotal: BigDecimal,
    discount: BigDecimal,
    discountLabel: String?,
    freeDelivery: Boolean,
    deliveryIncluded: Boolean,
    minOrderReached: Boolean,
    deliveryCost: BigDecimal,
    gift: OrderQuoteResponseDto.GiftQuoteDto?,
    payable: BigDecimal,
    couponCheckFailed: MutableState<Boolean>,
    couponCheckBusy: MutableState<*>,
    couponRetryRequest: MutableIntState,
    totalAmount: BigDecimal,
    couponCheckedDraft: MutableState<AcquisitionDraft?>,
    couponCheckResult: MutableState<*>,
    checkoutError: MutableState<String?>,
    bottomSheetScope: ColumnScope
) {
    // Cards are spaced 14dp apart, and the whole sheet has 16dp of padding inside the bottom
    // sheet's column.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        SectionCard("Способ получения") {
            // The selected index is 0 for delivery and 1 for pickup. onFulfillmentModeSelected
            // must map the same way, or the highlighted segment and the stored mode will disagree.
            SegmentedControl(
                listOf("Доставка", "Самовывоз"),
                if (!isDelivery) 1 else 0,
                { onFulfillmentModeSelected(client, it) }
            )
        }
        // Only one location card is shown at a time. Delivery shows the address editor with the
        // delivery amount, and pickup shows the point taken from the point argument.
        if (isDelivery) {
            SectionCard("Куда привезти") {
                DeliveryAddressSection(client, deliveryAmount, colors)
            }
        } else {
            SectionCard("Забрать из пиццерии") {
                PickupPointSection(colors, point)
            }
        }
        SectionCard("Когда") {
            DeliveryTimeSection(
                asapState,
                colors,
                scheduledDate,
                scheduledTime,
                timePickerOpen,
                slotIndex,
                pickupHours
            )
        }
        SectionCard("Получатель") {
            RecipientSection(recipientName, colors, recipientPhone)
        }
        // A missing threshold counts as 0, which hides the whole skip-call block. Only a positive
        // minimum order count shows it.
        val skipCallMinOrders = point.skipCallMinOrders ?: 0
        if (skipCallMinOrders > 0) {
            val skipCall = client.profile?.skipCall
            // The switch needs a signed-in client, a profile with skip-call data, and that data's
            // available flag. A null profile makes skipCall null, so the option is unavailable.
            val skipCallAvailable = client.api.signedIn && skipCall != null && skipCall.available
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.card)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label turns muted when the option can't be used, to match the disabled
                    // switch beside it.
                    Text(
                        text = "Не звонить для подтверждения",
                        modifier = Modifier.weight(1f),
                        color = if (skipCallAvailable) colors.ink else colors.muted,
                        style = MobileTypo.display(15, FontWeight.SemiBold)
                    )
                    // The switch always shows skipCallChecked, even when disabled, so a value set
                    // earlier stays visible after the option is switched off.
                    Switch(
                        checked = skipCallChecked.value,
                        onCheckedChange = { onSkipCallChanged(client, skipCallChecked, it) },
                        enabled = skipCallAvailable,
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = colors.basil
                        )
                    )
                }
                // A hint explains why the switch is locked. It appears only while the option is
                // unavailable.
                if (!skipCallAvailable) {
                    // Completed orders default to 0 when there is no skip-call data. For example,
                    // with a threshold of 3 and a signed-in client with no data, the hint reads "у
                    // вас 0 из 3".
                    val completedOrders = skipCall?.completedOrders ?: 0
                    // Signed-in clients see their progress toward the threshold. Signed-out
                    // clients are told to sign in first.
                    val skipCallHint = if (client.api.signedIn) {
                        "Станет доступно после $skipCallMinOrders выполненных заказов (у вас $completedOrders из $skipCallMinOrders)"
                    } else {
                        "Доступно после входа в кошелёк и $skipCallMinOrders выполненных заказов"
                    }
                    Text(
                        skipCallHint,
                        color = colors.muted,
                        style = MobileTypo.text(12)
                    )
                }
            }
        }
        // The loyalty flag is nullable, and only an explicit true shows the bonus card. Null
        // counts as disabled.
        if (point.loyaltyEnabled == true) {
            SectionCard("Бонусы") {
                LoyaltySection(
                    client,
                    bonusBalance,
                    bonusToSpend,
                    colors,
                    bonusSpendIndex,
                    offer,
                    point
                )
            }
        }
        SectionCard("Оплата при получении") {
            CashPaymentSection(client, paymentMethod)
        }
        SectionCard("Комментарий") {
            CommentSection(comment)
        }
        SectionCard("Итого по заказу") {
            OrderTotalSection(
                client,
                itemsTotal,
                colors,
                discount,
                discountLabel,
                coupon,
                offer,
                freeDelivery,
                deliveryIncluded,
                minOrderReached,
                deliveryCost,
                gift,
                bonusToSpend,
                isDelivery,
                payable,
                couponCheckFailed,
                couponCheckBusy,
                couponRetryRequest,
                totalAmount
            )
        }
        // A coupon notice appears only when a coupon is present and is either unavailable or not
        // yet confirmed. A confirmed, available coupon shows nothing here.
        if (coupon != null && (!couponAvailable || !couponConfirmed)) {
            // Unavailability wins over everything else. Next, the check counts as pending when it
            // hasn't failed and either the checked draft differs from the current draft or no
            // result exists yet. Example: available, unconfirmed, not failed, same draft and a
            // non-null result gives the "not confirmed" text.
            val couponNotice = if (!couponAvailable) {
                "Купон недоступен. Вернитесь в корзину."
            } else if (!couponCheckFailed.value &&
                (couponCheckedDraft.value != draft || couponCheckResult.value == null)
            ) {
                "Подтверждаем купон для этого заказа…"
            } else {
                "Купон не подтверждён. Проверьте его в корзине или повторите проверку."
            }
            Text(couponNotice, color = colors.muted, style = MobileTypo.text(13))
            // Retry is offered only for an available coupon whose check failed. An unavailable
            // coupon only tells the user to go back to the cart.
            if (couponAvailable && couponCheckFailed.value) {
                TextButton(onClick = { onCouponRetry(couponRetryRequest) }) {
                    Text("Повторить проверку")
                }
            }
        }
        // The error is read into a local value so it can be smart-cast to non-null for NoticeRow.
        val error = checkoutError.value
        if (error != null) {
            NoticeRow(error, NoticeTone.DANGER)
        }
        // The click handler comes before the padding in the modifier chain, so the padded margin
        // also responds to taps.
        Text(
            "Оформляя заказ, вы соглашаетесь с политикой обработки персональных данных",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPolicyClick(activity) }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = colors.muted,
            textAlign = TextAlign.Center,
            style = MobileTypo.text(12).copy(
                textDecoration = TextDecoration.Underline
            )
        )
    }
}

/**
 * Index 0 maps to DELIVERY, and any other index maps to PICKUP.
 */
private fun onFulfillmentModeSelected(client: Client, mode: Int) {
    client.updateFulfillmentMode(
        if (mode == 0) "DELIVERY" else "PICKUP"
    )
}
