/*
 * Shows the cart bottom sheet and keeps a server price quote in step with the cart, the promo
 * code, the pickup point and the profile. A combined string key built from those inputs marks
 * which quote is current. One debounced effect fetches the quote and another fetches upsell
 * suggestions. Either fetch is cancelled and restarted when its keys change. The sheet shows a
 * quote only while its key still matches, and it derives the displayed total from the quote's
 * discounts, falling back to local cart data.
 */
package ru.dorlemex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import java.math.BigDecimal

@Composable
fun CartSheet(
    client: Client,
    onDismiss: () -> Unit,
    onProceedToCheckout: (String, OrderQuoteResponseDto, Boolean) -> Unit,
) {
    val colors = MobilePalette.current
    val context = LocalContext.current
    val reduceMotion = rememberReduceMotion()

    val selectedPoint = client.point
    // Адвент-купон учитывается, только если он применим к текущему заказу.
    val currentAdventCoupon =
        client.adventCoupon?.let { coupon ->
            coupon.takeIf { it.isUsable(client.currentAdventScope()) }
        }

    // Черновик промокода берётся из кэша.
    var promoExpanded by remember { mutableStateOf(false) }
    // The cached draft is read only once, when the sheet first composes. A missing value becomes
    // an empty string.
    val savedPromo = remember { client.cache.getString("promo", "").orEmpty() }
    var promoInput by remember { mutableStateOf(savedPromo) }
    var savedPromoCode by remember { mutableStateOf(savedPromo.nilIfBlank()) }

    // Адвент-купон имеет приоритет над введённым промокодом.
    val appliedPromoCode: String? = currentAdventCoupon?.code ?: savedPromoCode

    // При активном адвент-купоне ручной ввод промокода сбрасывается.
    LaunchedEffect(currentAdventCoupon) {
        // This runs whenever the coupon value changes. Clearing the manual code here means that if
        // the coupon later becomes unusable, no stale manual code silently takes its place.
        if (currentAdventCoupon != null) {
            promoInput = ""
            savedPromoCode = null
            promoExpanded = false
        }
    }

    // Состояние расчёта заказа.
    var pricedQuote by remember { mutableStateOf<OrderQuoteResponseDto?>(null) }
    // This holds the cartKey the current pricedQuote was computed for; a quote is only trusted
    // while this matches the live key.
    var pricedFor by remember { mutableStateOf<String?>(null) }
    var isQuoting by remember { mutableStateOf(false) }
    // This holds the cartKey whose quote failed or whose promo the server rejected; it is reset at
    // the start of each new quote run.
    var quoteFailedFor by remember { mutableStateOf<String?>(null) }
    var giftSelected by remember { mutableStateOf(false) }

    // Счётчик, по изменению которого расчёт запускается заново.
    var quoteAttempt by remember { mutableIntStateOf(0) }

    // Ключ строки корзины для cartKey.
    val cartLineKey: (CartLine) -> String = { line ->
        val parts =
            line.parts.joinToString(",") { part ->
                "${part.menuItemId}:${part.sizeCode}:${part.quantity}"
            }
        val mods = line.selectedModifiers.sorted().joinToString(",")
        "${line.menuItemId}::${line.sizeCode}::${line.quantity}::$mods::${line.comment}::$parts"
    }

    // Расчёт действителен, только пока не изменились корзина, промокод, точка и профиль.
    val cartKey =
        remember(client.cart, appliedPromoCode, selectedPoint?.id, client.profile?.id, client.profile?.phoneNumber) {
            "${client.cart.joinToString("|") { cartLineKey(it) }}|${appliedPromoCode ?: ""}|" +
                "${selectedPoint?.id ?: ""}|${client.profile?.id.orEmpty()}|${client.profile?.phoneNumber.orEmpty()}"
        }
    // If the cart, promo, point or profile changes, the key no longer matches and the draft is
    // null until a fresh quote arrives, so old totals are never shown for new inputs.
    val orderDraft = if (pricedFor == cartKey) pricedQuote else null
    // This is also true while a quote is still pending, because orderDraft is null then.
    val currentOrderPromoWarning = appliedPromoCode != null && orderDraft?.promo == null

    // Upsells.
    val cartItemIds = client.cart.map { it.menuItemId }

    var upsells by remember { mutableStateOf<List<UpsellSuggestionDto>>(emptyList()) }
    // A change to the cart item ids or the point cancels the running block and starts a new one.
    LaunchedEffect(cartItemIds, selectedPoint?.id) {
        val pointId = selectedPoint?.id ?: return@LaunchedEffect
        val ids = client.cart.flatMap { line ->
            listOfNotNull(line.menuItemId) + line.parts.map { it.menuItemId }
        }.distinct()
        if (ids.isEmpty()) {
            upsells = emptyList()
            return@LaunchedEffect
        }
        // Changes within 450 ms cancel this block before the network call, which acts as a
        // debounce.
        delay(450)
        // Any failure here leaves an empty suggestion list.
        val result = runCatching {
            val payload = codec.decodeFromJsonElement<UpsellPayloadDto>(
                client.api.call(
                    "menu/upsells",
                    "POST",
                    codec.encodeToJsonElement(UpsellRequestDto(ids, pointId)),
                )
            )
            // This drops items already in the cart and items without a default size in the local
            // menu, then keeps at most four.
            payload.suggestions.filterNot { it.menuItemId in ids }.filter {
                client.itemsById[it.menuItemId]?.defaultSize != null
            }.take(4)
        }
        upsells = result.getOrDefault(emptyList())
    }

    // Incrementing quoteAttempt re-runs the quote for an unchanged cartKey, for example as a
    // retry.
    LaunchedEffect(cartKey, quoteAttempt) {
        val pointId = selectedPoint?.id
        // With no point or an empty cart there is nothing to price, so the quote and the gift
        // choice are cleared.
        if (pointId == null || client.cart.isEmpty()) {
            pricedQuote = null
            pricedFor = null
            giftSelected = false
            return@LaunchedEffect
        }
        quoteFailedFor = null
        isQuoting = true
        try {
            // This debounces rapid edits: a key change within 250 ms cancels the block before the
            // request is sent.
            delay(250)
            val body = OrderQuoteBodyDto(
                pointId,
                client.cart.map { it.toOrderLineBody() },
                true,
                null,
                appliedPromoCode,
                client.profile?.phoneNumber,
            )
            val quote = codec.decodeFromJsonElement<OrderQuoteResponseDto>(
                client.api.call(
                    "client/orders/quote",
                    "POST",
                    codec.encodeToJsonElement(body),
                    true,
                ),
            )
            pricedQuote = quote
            pricedFor = cartKey
            // Подарок снимается, если активен адвент-купон или сервер его не применил.
            if (currentAdventCoupon != null || quote.gift?.applied != true) giftSelected = false
            // The server returned no promo for a code that was sent, so this key is marked failed.
            if (appliedPromoCode != null && quote.promo == null) quoteFailedFor = cartKey
        } catch (error: CancellationException) {
            // Rethrowing lets a superseded run end without being recorded as a failure.
            throw error
        } catch (error: Exception) {
            // Any other error drops the quote and flags this key as failed.
            pricedQuote = null
            pricedFor = null
            quoteFailedFor = cartKey
        } finally {
            // Both the success path and the failure path clear the loading flag.
            isQuoting = false
        }
    }

    val weeklyDishDiscount =
        orderDraft?.weeklyDishDiscount ?: client.cart.fold(BigDecimal.ZERO) { acc, line -> acc + line.weeklyDiscountTotal }
    val promoDiscount = orderDraft?.promo?.takeIf { it.valid }?.resolvedDiscount ?: BigDecimal.ZERO
    val mobileMonthlyDiscount = orderDraft?.mobileAcquisition?.discount ?: BigDecimal.ZERO
    // Example: items 1000, weekly 100, promo 950 and mobile 0 give -50.
    val cartItemsTotalAfterServerCheck = (client.cartItemsTotal - weeklyDishDiscount) - promoDiscount - mobileMonthlyDiscount
    val giftPrice =
        if (giftSelected && orderDraft?.gift?.applied == true) orderDraft.gift?.giftPrice ?: BigDecimal.ZERO else BigDecimal.ZERO
    // Negative totals are clamped before the gift is added, so -50 with a gift of 99 shows 99.
    val promoSummaryTotal = cartItemsTotalAfterServerCheck.max(BigDecimal.ZERO) + giftPrice

    AppBottomSheet(
        title = "Корзина",
        onDismiss = onDismiss,
        header = if (client.cart.isNotEmpty()) { { CartLinesContent(colors, client) } } else null,
        footer = if (client.cart.isNotEmpty()) {
            {
                CartFooterContent(
                    orderDraft,
                    appliedPromoCode,
                    onProceedToCheckout,
                    currentAdventCoupon,
                    client,
                    currentOrderPromoWarning,
                    giftSelected,
                    promoSummaryTotal,
                )
            }
        } else {
            null
        },
    ) {
        Text("Стоимость рассчитывается по текущему меню — точные итоги появятся после подтверждения заказа на кассе.", color = colors.neutral, style = MaterialTheme.typography.labelMedium)
    }
}
