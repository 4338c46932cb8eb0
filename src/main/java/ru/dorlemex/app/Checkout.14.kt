/*
 * Builds the checkout order summary in Compose from values computed by the caller, and renders
 * nothing is recomputed here except which rows appear. Discount rows show only for positive
 * amounts. The failure message ties the promo and offer flags together. The retry button and
 * retryQuote share one contract: each increments quoteRefresh. The button also clears promoFailed
 * first.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Order summary of the checkout sheet: the summary rows, the offer messages and the total line.
@Composable
private fun ColumnScope.CheckoutSectionContent(
    client: Client,
    weeklyDiscount: BigDecimal,
    colors: PapaPizzaColors,
    promoDiscount: BigDecimal,
    promoCode: String?,
    coupon: AdventCoupon?,
    offer: MobileAcquisitionOfferDto?,
    showOfferChecking: Boolean,
    offerChecking: Boolean,
    offerUnavailable: Boolean,
    giftAmount: BigDecimal,
    gift: OrderQuoteResponseDto.GiftQuoteDto?,
    bonuses: Int,
    isDelivery: Boolean,
    deliveryFee: BigDecimal,
    promoFailed: MutableState<Boolean>,
    offerFailed: MutableState<Boolean>,
    quoteRefresh: MutableIntState,
    total: BigDecimal,
) {
    SummaryRow("Блюда", getRub(client.cartItemsTotal))
    val weeklyDiscountAmount = weeklyDiscount

    // Only a strictly positive amount adds this row, so a zero or negative value draws nothing.
    if (weeklyDiscountAmount > BigDecimal.ZERO) SummaryRow(
        "Блюдо недели",
        MoneyFormat.discount(weeklyDiscountAmount),
        colors.basil
    )
    val effectivePromoDiscount = promoDiscount
    // Both a positive discount and a non-null code are needed. A coupon only changes the label,
    // and the amount still comes from promoDiscount.
    if (effectivePromoDiscount > BigDecimal.ZERO && promoCode != null) {
        SummaryRow(
            if (coupon != null) "Купон из игры" else "Промокод $promoCode",
            MoneyFormat.discount(effectivePromoDiscount),
            colors.basil,
        )
    }
    if (offer != null) {
        // signum() > 0 skips zero and negative offer discounts. The cashback row below does not
        // depend on the discount.
        if (offer.discount.signum() > 0) SummaryRow(
            "Первый заказ в приложении",
            MoneyFormat.discount(offer.discount),
            colors.basil,
        )
        offer.cashbackLabel?.let { SummaryRow("Кешбэк за первый заказ", it, colors.basil) }
    }
    if (showOfferChecking) {
        Text(
            "Проверяем условия акции в приложении.",
            color = colors.muted,
            style = MobileTypo.text(13),
        )
    }
    // The message needs promoFailed plus at least one offer problem. For example, promoFailed true
    // with all three offer flags false shows nothing.
    if (promoFailed.value && (offerChecking || offerFailed.value || offerUnavailable)) {
        Text("Не удалось проверить акцию. Сумма показана без акции.", color = colors.danger, style = MobileTypo.text(13))
        // Clearing promoFailed hides this block on the next recomposition, even before the counter
        // bump leads to anything.
        TextButton(onClick = {
            promoFailed.value = false
            quoteRefresh.intValue += 1
        }) { Text("Повторить") }
    }
    if (giftAmount > BigDecimal.ZERO && gift != null) SummaryRow(gift.name, getRub(giftAmount), colors.basil)
    if (bonuses > 0) SummaryRow("Бонусы", MoneyFormat.discount(bonuses.toBigDecimal()), colors.basil)
    // compareTo is used because BigDecimal.equals also compares scale. So 0.00 counts as free
    // here, while equals would reject it.
    if (isDelivery) SummaryRow(
        "Доставка",
        if (deliveryFee.compareTo(BigDecimal.ZERO) == 0) "Бесплатно" else getRub(deliveryFee),
        if (deliveryFee.compareTo(BigDecimal.ZERO) == 0) colors.basil else colors.ink,
    )
    else SummaryRow("Самовывоз", "Бесплатно", colors.basil)
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = colors.line)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("К оплате", color = colors.ink, style = MobileTypo.display(17, FontWeight.Bold))
        Spacer(Modifier.weight(1f))
        // The total is shown as passed in and is not summed from the rows above.
        Text(getRub(total), color = colors.ink, style = MobileTypo.number(22, FontWeight.ExtraBold))
    }
}

// Requests the quote once more by bumping the refresh counter.
internal fun retryQuote(quoteRefresh: MutableIntState) {
    quoteRefresh.intValue += 1
}

/**
 * Forwards straight to the activity with no checks of its own.
 */
internal fun openPrivacy(activity: MainActivity) {
    activity.privacy()
}
