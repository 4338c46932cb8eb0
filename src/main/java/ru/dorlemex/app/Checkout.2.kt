/*
 * Renders the cart's checkout and clear-cart controls. The checkout button builds its click
 * handler from the latest quote state and hands the order data to the caller's onOrder callback.
 * It is enabled only when the cart and quote allow ordering, and its label shows the grand total.
 * The clear button only calls client.clearCart.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun CartCheckoutButton(
    quote: OrderQuoteResponseDto?,
    quoteError: String?,
    onOrder: (orderJson: String?, quote: OrderQuoteResponseDto?, applyGiftFromCart: Boolean) -> Unit,
    adventOnlyCoupon: AdventCoupon?,
    client: Client,
    quoteLoading: Boolean,
    delivery: MutableState<Boolean>,
    grand: BigDecimal,
) {
    Box(Modifier.padding(16.dp)) {
        // The handler is rebuilt when any key changes; delivery is not a key, so its value is read
        // at click time.
        val orderClick =
            remember(quote, quoteError, onOrder, adventOnlyCoupon) {
                {
                    // A gift applies only with no advent coupon, delivery selected and the quote
                    // marking its gift as applied.
                    val isGift =
                        adventOnlyCoupon == null &&
                            delivery.value &&
                            quote != null && quote.gift?.applied == true
                    // Only pass the code on when the quote confirmed the promo as valid
                    val orderJson =
                        if (quote != null && quote.promo?.valid == true) {
                            quoteError
                        } else {
                            null
                        }
                    onOrder(orderJson, quote, isGift)
                }
            }
        // With an advent coupon set, a quote with promo.valid true is required; otherwise a null
        // quote still allows ordering.
        MobilePrimaryButton(
            orderClick,
            enabled =
                client.getUnavailableCartLineIds().isEmpty() &&
                    !quoteLoading &&
                    (adventOnlyCoupon == null || quote != null && quote.promo?.valid == true),
            height = 56.dp,
        ) {
            PayButtonLabel(grand)
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.PayButtonLabel(
    grand: BigDecimal,
) {
    Text("К оформлению")
    Spacer(Modifier.weight(1f))
    // Changes to grand's formatted string animate between the old and new label.
    AnimatedContent(targetState = grand.rub, label = "cartGrand") { s ->
        Text(s)
    }
}

@Composable
fun ClearCartButton(
    colors: PapaPizzaColors,
    client: Client,
) {
    Text(
        "Очистить",
        color = colors.muted,
        style = MobileTypo.text(15, FontWeight.Medium),
        modifier =
            Modifier.clickable(
                onClick =
                    remember(client) {
                        {
                            // remember(client) keeps one handler per client instance across
                            // recompositions.
                            client.clearCart()
                        }
                    },
            ),
    )
}
