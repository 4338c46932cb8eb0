/*
 * Shows the cart bottom sheet and keeps a server price quote in step with the cart, the promo
 * code, the pickup point and the profile. A combined string key built from those inputs marks
 * which quote is current. One debounced effect fetches the quote and another fetches upsell
 * suggestions. Either fetch is cancelled and restarted when its keys change. The sheet shows a
 * quote only while its key still matches, and it derives the displayed total from the quote's
 * discounts, falling back to local cart data.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Composable
fun CartSheet(
    client: Client,
    onDismiss: () -> Unit,
    onProceedToCheckout: (String?, OrderQuoteResponseDto?, Boolean) -> Unit,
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
    val promoOpen = remember { mutableStateOf(false) }
    var promoExpanded by promoOpen
    // The cached draft is read only once, when the sheet first composes. A missing value becomes
    // an empty string.
    val savedPromo = remember { client.cache.getString("promo", "").orEmpty() }
    val promoInputState = remember { mutableStateOf(savedPromo) }
    var promoInput by promoInputState
    val promoError = remember { mutableStateOf<String?>(null) }
    // The applied code lives in Client, which keeps the cache in step.
    val savedPromoCode = client.promoCode

    // Адвент-купон имеет приоритет над введённым промокодом.
    val appliedPromoCode: String? = currentAdventCoupon?.code ?: savedPromoCode

    // При активном адвент-купоне ручной ввод промокода сбрасывается.
    LaunchedEffect(currentAdventCoupon) {
        // This runs whenever the coupon value changes. Clearing the manual code here means that if
        // the coupon later becomes unusable, no stale manual code silently takes its place.
        if (currentAdventCoupon != null) {
            promoInput = ""
            client.clearPromoCode()
            promoExpanded = false
        }
    }

    // Состояние расчёта заказа.
    var pricedQuote by remember { mutableStateOf<OrderQuoteResponseDto?>(null) }
    // This holds the cartKey the current pricedQuote was computed for; a quote is only trusted
    // while this matches the live key.
    var pricedFor by remember { mutableStateOf<String?>(null) }
    val isQuotingState = remember { mutableStateOf(false) }
    var isQuoting by isQuotingState
    // This holds the cartKey whose quote failed or whose promo the server rejected; it is reset at
    // the start of each new quote run.
    val quoteFailedForState = remember { mutableStateOf<String?>(null) }
    var quoteFailedFor by quoteFailedForState
    val giftSelectedState = remember { mutableStateOf(false) }
    var giftSelected by giftSelectedState

    // Счётчик, по изменению которого расчёт запускается заново.
    val quoteAttempt = remember { mutableIntStateOf(0) }

    // Ключ строки корзины для cartKey.
    val cartLineKey: (CartLine) -> String = { line ->
        val parts =
            line.parts.joinToString(",") { part ->
                "${part.menuItemId}:${part.slotIndex}:${part.modifiers.joinToString { "${it.id}x${it.quantity}" }}"
            }
        val mods = line.modifiers.map { "${it.id}x${it.quantity}" }.sorted().joinToString(",")
        "${line.menuItemId}::${line.sizeId}::${line.quantity}::$mods::$parts"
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
    val cartItemIds = client.cart.map { it.menuItemId to it.parts.map { part -> part.menuItemId } }

    val upsellsState = remember { mutableStateOf<List<UpsellSuggestionDto>>(emptyList()) }
    var upsells by upsellsState
    // A change to the cart item ids (combo parts included) or the point cancels the running block
    // and starts a new one.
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
        // Any failure but a cancellation here leaves an empty suggestion list.
        val result = runCatching {
            val payload = codec.decodeFromJsonElement<UpsellPayloadDto>(
                client.api.call(
                    "menu/upsells",
                    "POST",
                    codec.encodeToJsonElement(UpsellRequestDto(ids.filterNotNull(), pointId)),
                )
            )
            // This drops items already in the cart and items without a default size in the local
            // menu, then keeps at most four.
            payload.suggestions.filterNot { it.menuItemId in ids }.filter {
                client.itemsById[it.menuItemId]?.defaultSize != null
            }.take(4)
        }
        upsells = result.getOrElse { if (it is CancellationException) throw it else emptyList() }
    }

    // Incrementing quoteAttempt re-runs the quote for an unchanged cartKey, for example as a
    // retry.
    LaunchedEffect(cartKey, quoteAttempt.intValue) {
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
        footer = if (client.cart.isNotEmpty()) {
            {
                CartCheckoutButton(
                    orderDraft,
                    appliedPromoCode,
                    onProceedToCheckout,
                    currentAdventCoupon,
                    client,
                    currentOrderPromoWarning,
                    giftSelectedState,
                    promoSummaryTotal,
                )
            }
        } else {
            null
        },
    ) {
        // The lines, gift, totals, upsells and promo code scroll with the sheet's content.
        CartSheetContent(
            client, colors, currentAdventCoupon, onDismiss, orderDraft, giftSelectedState, weeklyDishDiscount, promoDiscount,
            appliedPromoCode, giftPrice, promoSummaryTotal, isQuotingState, upsellsState, context, !reduceMotion,
            currentOrderPromoWarning, cartKey, quoteFailedForState, quoteAttempt, promoError, promoInputState, promoOpen,
        )
        Text("Стоимость рассчитывается по текущему меню — точные итоги появятся после подтверждения заказа на кассе.", color = colors.muted, style = MaterialTheme.typography.labelMedium)
        if (client.cart.isNotEmpty()) ClearCartButton(colors, client)
    }
}

/*
 * Renders the cart's checkout and clear-cart controls. The checkout button builds its click
 * handler from the latest quote state and hands the order data to the caller's onOrder callback.
 * It is enabled only when the cart and quote allow ordering, and its label shows the grand total.
 * The clear button only calls client.clearCart.
 */
@Composable
fun CartCheckoutButton(
    quote: OrderQuoteResponseDto?,
    promoCode: String?,
    onOrder: (promoCode: String?, quote: OrderQuoteResponseDto?, applyGiftFromCart: Boolean) -> Unit,
    adventOnlyCoupon: AdventCoupon?,
    client: Client,
    quotePending: Boolean,
    giftSelected: MutableState<Boolean>,
    grand: BigDecimal,
) {
    Box(Modifier.padding(16.dp)) {
        // The handler is rebuilt when any key changes; giftSelected is not a key, so its value is read
        // at click time.
        val orderClick =
            remember(quote, promoCode, onOrder, adventOnlyCoupon) {
                {
                    // A gift applies only with no advent coupon, the gift switched on and the quote
                    // marking its gift as applied.
                    val isGift =
                        adventOnlyCoupon == null &&
                            giftSelected.value &&
                            quote != null && quote.gift?.applied == true
                    // Only pass the code on when the quote confirmed the promo as valid
                    val confirmedPromoCode =
                        if (quote != null && quote.promo?.valid == true) {
                            promoCode
                        } else {
                            null
                        }
                    onOrder(confirmedPromoCode, quote, isGift)
                }
            }
        // With an advent coupon set, a quote with promo.valid true is required; otherwise a null
        // quote still allows ordering.
        MobilePrimaryButton(
            orderClick,
            enabled =
                client.unavailableCartLineIds.isEmpty() &&
                    !quotePending &&
                    (adventOnlyCoupon == null || quote != null && quote.promo?.valid == true),
            height = 56.dp,
        ) {
            PayButtonLabel(grand)
        }
    }
}

@Composable
private fun RowScope.PayButtonLabel(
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

/*
 * Renders the cart sheet body from state the caller passes in: the Client supplies the cart lines,
 * totals and cart actions, and the quote supplies the gift, promo validity and first-order offer.
 * The discount amounts and the total arrive already computed, and this code only displays them.
 * Several MutableState holders are shared with the caller: giftSelected is flipped by the gift
 * switch, quoteRetry is incremented to ask for the quote again, and promoInput, promoError and
 * promoOpen hold the promo-code entry state. The layout runs top to bottom: unavailable-items
 * banner, receipt card with lines, gift and summary, upsell strip, then a card for the game coupon
 * or the promo code. A pending quote counts as failed rather than still checking when
 * failedQuoteKey equals the current quoteKey.
 */
// Content of the cart bottom sheet: either the empty-cart message or the cart lines,
// gift, summary rows, upsell strip and the coupon / promo-code card.
@Composable
private fun CartSheetContent(
    client: Client,
    colors: PapaPizzaColors,
    coupon: AdventCoupon?,
    onBrowseMenu: () -> Unit,
    quote: OrderQuoteResponseDto?,
    giftSelected: MutableState<Boolean>,
    dishDiscount: BigDecimal,
    promoDiscount: BigDecimal,
    promoCode: String?,
    giftPrice: BigDecimal,
    total: BigDecimal,
    quoteLoading: MutableState<Boolean>,
    upsellSuggestions: MutableState<List<UpsellSuggestionDto>>,
    context: Context,
    animateImages: Boolean,
    quotePending: Boolean,
    quoteKey: String?,
    failedQuoteKey: MutableState<String?>,
    quoteRetry: MutableIntState,
    promoError: MutableState<String?>,
    promoInput: MutableState<String>,
    promoOpen: MutableState<Boolean>,
) {
    // Only an empty client.cart selects this branch. A saved game coupon does not change the
    // choice; it just adds its title and minimum below the empty-cart message.
    if (client.cart.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 72.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty state is an icon, a heading and a hint, followed by optional coupon lines
            // and a button that opens the menu.
            AppIcon(AppSymbol.FORK_KNIFE, tint = colors.ultramarine.copy(alpha = 0.45f), size = 48.dp)
            Text("Корзина пуста", color = colors.ink, style = MobileTypo.display(22, FontWeight.Bold))
            Text("Добавьте любимые блюда из меню", color = colors.muted, style = MobileTypo.text(15))
            coupon?.let { coupon ->
                Text(
                    "Купон из игры сохранён: ${coupon.title}",
                    color = colors.basil,
                )
                // signum() > 0 hides the minimum-items line when the coupon has no threshold. For
                // example, a minimum of 0 shows only the coupon title.
                if (coupon.minimumOtherItemsRub.signum() > 0) {
                    Text(
                        "Для него нужны блюда на ${coupon.minimumOtherItemsRub.rub}",
                        color = colors.muted,
                    )
                }
            }
            // The spacer is added to the column's 12dp spacing, which sets the button slightly
            // apart from the text above it.
            Spacer(modifier = Modifier.height(4.dp))
            // The button never shows a loading state. Its click is handled entirely by the
            // caller's onBrowseMenu.
            MobilePrimaryButton(onClick = onBrowseMenu, height = 50.dp, loading = false) {
                Text("Открыть меню")
            }
        }
    } else {
        // The non-empty cart lays out its sections in a column with 16dp gaps.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The banner appears only while the client reports at least one unavailable line id.
            // The button asks the client to remove every such line at once.
            if (client.unavailableCartLineIds.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.dangerSoft).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppIcon(AppSymbol.WARNING, tint = colors.danger, size = 18.dp)
                        Text(
                            "Некоторые позиции сейчас закончились — уберите их, чтобы продолжить",
                            color = colors.ink,
                            style = MobileTypo.text(13, FontWeight.SemiBold),
                        )
                    }
                    // The button's label is hard-coded in ink colour, so it matches the warning
                    // text on the soft danger background.
                    MobileSecondaryButton(
                        onClick = { client.removeUnavailableCartLines() },
                        height = 40.dp,
                        loading = false,
                    ) {
                        Text("Убрать недоступные", color = colors.ink)
                    }
                }
            }

            // shadow is applied before clip so it is drawn outside the clipped area. Both use
            // ReceiptShape, so the shadow follows the same outline as the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(10.dp, ReceiptShape(), ambientColor = colors.deepInk.copy(alpha = 0.12f))
                    .clip(ReceiptShape())
                    .background(colors.card)
                    .padding(bottom = 12.dp),
            ) {
                // The quote's gift is hidden while a game coupon is active.
                val newGift = quote?.gift?.takeIf { coupon == null }
                // Each row is marked unavailable by checking whether its id is in
                // unavailableCartLineIds. The quantity callback captures that specific line, so
                // changes go to client.updateQuantity for the right entry.
                client.cart.forEachIndexed { index, line ->
                    CartReceiptRow(
                        line,
                        line.id in client.unavailableCartLineIds,
                        { quantity -> client.quantity(line, quantity) },
                    )
                    // Separators are drawn only between lines, never after the last one. For
                    // example, three lines give index 0 and 1 a dashed line, which makes two
                    // separators.
                    if (index < client.cart.lastIndex) DashedLine(modifier = Modifier.padding(horizontal = 16.dp))
                }
                // The gift row is drawn only when the quote carries a gift and no coupon is
                // active. In that case a separator is added above it.
                newGift?.let { gift ->
                    DashedLine(modifier = Modifier.padding(horizontal = 16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The circle and icon colours depend on gift.applied: the basil tones mean
                        // the gift is earned, the saffron and tomato tones mean it is not yet
                        // reached.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(if (gift.applied) colors.basilSoft else colors.saffronSoft),
                            contentAlignment = Alignment.Center,
                        ) { AppIcon(AppSymbol.GIFT, tint = if (gift.applied) colors.basil else colors.tomato, size = 20.dp) }
                        // weight(1f) lets the text column take the remaining width, which keeps
                        // the switch at the right edge.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // An applied gift shows its name and price. Otherwise the row shows
                            // how much is still missing, and the next line names the gift and its
                            // price.
                            Text(
                                if (gift.applied) "${gift.name} за ${gift.giftPrice.rub}" else "Добавьте ещё ${gift.missing.rub}",
                                color = colors.ink,
                                style = MobileTypo.display(15, FontWeight.Bold),
                            )
                            if (!gift.applied) {
                                Text(
                                    "и получите «${gift.name}» за ${gift.giftPrice.rub}",
                                    color = colors.muted,
                                    style = MobileTypo.text(13),
                                )
                            }
                        }
                        // The switch appears only for an applied gift. It writes giftSelected,
                        // which the caller owns. This code never reads giftSelected for the
                        // totals, because giftPrice is passed in ready-made.
                        if (gift.applied) {
                            Switch(
                                checked = giftSelected.value,
                                onCheckedChange = { giftSelected.value = it },
                                colors = SwitchDefaults.colors(checkedTrackColor = colors.basil),
                            )
                        }
                    }
                }
                DashedLine(modifier = Modifier.padding(horizontal = 16.dp))
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The items row always shows client.cartItemsTotal. Each discount row below it
                    // appears only when its amount is positive.
                    SummaryRow("Позиции", client.cartItemsTotal.rub)
                    // Strict comparison with ZERO hides the dish-of-the-week row when the discount
                    // is zero. compareTo ignores BigDecimal scale, so 0.00 is hidden too.
                    if (dishDiscount > BigDecimal.ZERO) {
                        SummaryRow("Блюдо недели", MoneyFormat.discount(dishDiscount), tint = colors.basil)
                    }
                    // The promo row needs both a positive discount and a non-null code, because
                    // the code is part of the label.
                    if (promoDiscount > BigDecimal.ZERO && promoCode != null) {
                        SummaryRow("Промокод $promoCode", MoneyFormat.discount(promoDiscount), tint = colors.basil)
                    }
                    // The first-order offer can contribute two independent rows: a discount shown
                    // only when it is positive, and a cashback label shown whenever it is
                    // non-null.
                    val mobileAcquisition = quote?.mobileAcquisition
                    if (mobileAcquisition != null) {
                        if (mobileAcquisition.discount.signum() > 0) {
                            SummaryRow("Первый заказ в приложении", MoneyFormat.discount(mobileAcquisition.discount), tint = colors.basil)
                        }
                        mobileAcquisition.cashbackLabel?.let { label ->
                            SummaryRow("Кешбэк за первый заказ", label, tint = colors.basil)
                        }
                    }
                    // This row reads the gift name from quote.gift directly, not from newGift.
                    // Whether it shows depends only on the caller's giftPrice being positive
                    // and the quote having a gift.
                    if (giftPrice > BigDecimal.ZERO) {
                        quote?.gift?.let { gift ->
                            SummaryRow(gift.name, giftPrice.rub, tint = colors.basil)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Итого", color = colors.ink, style = MobileTypo.display(18, FontWeight.Bold))
                        Spacer(modifier = Modifier.weight(1f))
                        // While the quote is loading, a small spinner sits beside the total. The
                        // total still shows whatever value the caller passed in.
                        if (quoteLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp).padding(end = 6.dp), color = colors.ultramarine, strokeWidth = 2.dp)
                        }
                        // The total is shown as given by the caller; this code does no arithmetic
                        // on it.
                        Text(total.rub, color = colors.ink, style = MobileTypo.number(24, FontWeight.ExtraBold))
                    }
                    // The closing note says delivery or pickup is chosen on the next step, since
                    // no delivery cost is part of this summary.
                    Text("Доставка или самовывоз — на следующем шаге", color = colors.muted, style = MobileTypo.text(12))
                }
            }

            // Builds the set of product ids already in the cart. It takes each line's own
            // menuItemId, dropping nulls, plus the menuItemId of every part. For example, a line
            // with id 5 and parts 7 and 9 yields {5, 7, 9}.
            val suggestions = run {
                val cartProductIds = client.cart
                    .flatMap { line -> listOfNotNull(line.menuItemId) + line.parts.map { it.menuItemId } }
                    .toSet()
                // A suggestion is kept only if its product is not in the cart, is found in
                // itemsById and has a defaultSize. So unknown items and items without a default
                // size are never offered.
                upsellSuggestions.value.filter {
                    it.menuItemId !in cartProductIds && client.itemsById[it.menuItemId]?.defaultSize != null
                }
            }
            // The whole upsell section, heading included, is omitted when the filter leaves
            // nothing.
            if (suggestions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Добавить к заказу?", color = colors.ink, style = MobileTypo.display(17, FontWeight.Bold))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Items are keyed by menuItemId. LazyRow requires keys to be unique, so
                        // each product may appear only once among the suggestions.
                        items(suggestions, key = { it.menuItemId }) { suggestion ->
                            val suggestedItem = client.itemsById[suggestion.menuItemId]
                            // cover is null either when the item is not found or when heroCoverUrl
                            // returns null. Both cases fall through to the placeholder box.
                            val cover = suggestedItem?.secureImageUrl
                            Column(
                                modifier = Modifier.width(118.dp).clip(RoundedCornerShape(18.dp)).background(colors.card).padding(8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                if (cover != null) {
                                    // Coil is asked for a 180x180 image, so the 78dp-tall
                                    // thumbnail is not decoded at full size. Crossfade runs only
                                    // when animateImages is true.
                                    AsyncImage(
                                        model = ImageRequest.Builder(context)
                                            .data(cover)
                                            .size(180, 180)
                                            .crossfade(animateImages)
                                            .build(),
                                        contentDescription = suggestion.name,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(12.dp)),
                                    )
                                } else {
                                    // The placeholder has the same size and corner radius as the
                                    // image, so cards without a cover keep the same height.
                                    Box(
                                        modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(12.dp)).background(colors.mist),
                                        contentAlignment = Alignment.Center,
                                    ) { AppIcon(AppSymbol.FORK_KNIFE, tint = colors.ultramarine.copy(alpha = 0.5f), size = 24.dp) }
                                }
                                // Names are limited to two lines with an ellipsis, which keeps
                                // every card in the row the same height.
                                Text(
                                    suggestion.name,
                                    color = colors.ink,
                                    style = MobileTypo.text(13, FontWeight.SemiBold),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Quick-add does nothing when the item is not found. The filter
                                // above only lets through suggestions whose item existed at the
                                // time the list was composed.
                                MobileSecondaryButton(
                                    onClick = { suggestedItem?.let { client.quickAddItem(it) } },
                                    modifier = Modifier.fillMaxWidth(),
                                    height = 34.dp,
                                ) {
                                    // The button label shows the suggestion's own price, which may
                                    // differ from the menu item's price.
                                    Text("+ ${suggestion.price?.rub.orEmpty()}", color = colors.ink, style = MobileTypo.text(12, FontWeight.Bold))
                                }
                            }
                        }
                    }
                }
            }

            // This card shows one of three states, in priority order: an active game coupon, a
            // promo code the quote reports as applied, or the promo-code entry form.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.card)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (coupon != null) {
                    Text(coupon.title, color = colors.ink, style = MobileTypo.display(15, FontWeight.Bold))
                    // The missing amount is an estimate based on client.cartItemsTotal. The
                    // message below says it excludes delivery.
                    val estimatedMissing = coupon.estimatedMissing(client.cartItemsTotal)
                    // The first matching case wins. A quote that marks the promo valid shows
                    // "applied" even if the local estimate still reports a missing amount. For
                    // example, with valid true and an estimated shortfall of 200, the card says
                    // applied.
                    val eligibilityText = when {
                        quote?.promo?.valid == true -> "Купон из игры применён"
                        estimatedMissing.signum() > 0 -> "Добавьте блюда ещё примерно на ${estimatedMissing.rub}, без доставки"
                        // A pending quote is shown as "checking" until the caller records the
                        // current quoteKey as failed. After that it shows a failure message
                        // instead.
                        quotePending -> if (failedQuoteKey.value != quoteKey) {
                            "Проверяем условия купона…"
                        } else {
                            "Не удалось проверить купон. Попробуйте ещё раз."
                        }
                        else -> OrderFailure.promoReason(quote?.promo?.message)
                            ?: "Купон пока не подходит для этой корзины"
                    }
                    Text(
                        eligibilityText,
                        color = if (quote?.promo?.valid == true) colors.basil else colors.muted,
                        style = MobileTypo.text(13),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The retry button appears only in the failed state. Incrementing
                        // quoteRetry is the signal the caller watches in order to request the
                        // quote again.
                        if (quotePending && failedQuoteKey.value == quoteKey) {
                            TextButton(onClick = { quoteRetry.intValue++ }) { Text("Повторить") }
                        }
                        // Removing the coupon is handled entirely by client.dismissActiveCoupon.
                        TextButton(onClick = { client.clearAdventCoupon() }) { Text("Убрать купон") }
                    }
                } else if (promoCode != null && quote?.promo?.valid == true) {
                    // This row is reached only with no coupon, a non-null code and a quote that
                    // marks the promo valid.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(AppSymbol.CHECK_CIRCLE, tint = colors.basil, size = 18.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "Промокод $promoCode применён",
                            color = colors.basil,
                            style = MobileTypo.display(15, FontWeight.Bold),
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "Убрать",
                            color = colors.muted,
                            style = MobileTypo.text(14, FontWeight.SemiBold),
                            modifier = Modifier.clickable {
                                // Besides clearing the code in the client, the local error and
                                // input are reset so the entry form reopens empty.
                                client.clearPromoCode()
                                promoError.value = null
                                promoInput.value = ""
                            },
                        )
                    }
                } else {
                    // Tapping anywhere on the row toggles promoOpen. The chevron reflects that
                    // state.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { promoOpen.value = !promoOpen.value },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Есть промокод?",
                            color = colors.ink,
                            style = MobileTypo.display(15, FontWeight.SemiBold),
                            modifier = Modifier.weight(1f),
                        )
                        AppIcon(
                            if (promoOpen.value) AppSymbol.CHEVRON_DOWN else AppSymbol.CHEVRON_RIGHT,
                            tint = colors.ultramarine,
                            size = 14.dp,
                        )
                    }
                    // The entry field also shows when a code is already set, even if the section
                    // is collapsed, so a code that is pending or rejected stays visible with its
                    // status.
                    if (promoOpen.value || promoCode != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The keyboard capitalises every character, but the input is stored
                            // exactly as typed.
                            MobileTextField(
                                value = promoInput.value,
                                onValueChange = { promoInput.value = it },
                                placeholder = "Введите код",
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                                modifier = Modifier.weight(1f),
                            )
                            // The button clears any previous error before applying. It sends the
                            // trimmed input and is enabled only when the trimmed text is
                            // non-empty. For example, "  ab " is sent as "ab".
                            MobilePrimaryButton(
                                onClick = {
                                    promoError.value = null
                                    client.applyPromoCode(promoInput.value.trim())
                                },
                                enabled = promoInput.value.trim().isNotEmpty(),
                                height = 48.dp,
                                loading = false,
                            ) { Text("OK") }
                        }

                        // The status line and its actions appear only while a quote is pending.
                        // Retry is offered only once the current key has been recorded as failed.
                        if (quotePending) {
                            Text(
                                if (failedQuoteKey.value == quoteKey) "Не удалось проверить промокод." else "Проверяем промокод…",
                                color = colors.muted,
                                style = MobileTypo.text(13),
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                if (failedQuoteKey.value == quoteKey) {
                                    Text(
                                        "Повторить",
                                        color = colors.ultramarine,
                                        modifier = Modifier.clickable { quoteRetry.intValue++ },
                                    )
                                }
                                // "Remove code" stays available while the check is pending and
                                // resets the same state as the remove action on an applied code.
                                Text(
                                    "Убрать код",
                                    color = colors.ultramarine,
                                    modifier = Modifier.clickable {
                                        client.clearPromoCode()
                                        promoError.value = null
                                        promoInput.value = ""
                                    },
                                )
                            }
                        }

                        // A rejection reason is shown only for a promo the quote marks invalid. It
                        // prefers the mapped text and falls back to the raw server message.
                        val promo = quote?.promo
                        if (promo != null && !promo.valid) {
                            val reason = OrderFailure.promoReason(promo.message) ?: promo.message
                            // A null or blank reason shows nothing, so a rejection without a
                            // message leaves no empty error line.
                            if (!reason.isNullOrBlank()) {
                                Text(reason, color = colors.danger, style = MobileTypo.text(13))
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders one cart line as a row and hands quantity changes back through the onChangeQty callback.
 * Combo lines with exactly two parts get a split thumbnail; every other line shows a single photo.
 */
// Draws one line of the cart receipt: the photo, name, price, any
// unavailable or subtitle note, and the quantity stepper.
@Composable
private fun CartReceiptRow(line: CartLine, isUnavailable: Boolean = false, onChangeQty: (Int) -> Unit) {
    val colors = MobilePalette.current
    // The 0.55 alpha fades the whole row, stepper included, but nothing here disables the stepper
    // for unavailable lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isUnavailable) 0.55f else 1f)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The size check protects the indexing below, so a combo with one or three parts falls
        // back to line.imageUrl.
        if (line.isCombo && line.parts.size == 2) {
            // Sorting by slotIndex fixes which half is drawn first, whatever order the parts list
            // holds.
            val ordered = line.parts.sortedBy { it.slotIndex }
            SplitHalfThumbnail(ordered[0].imageUrl, ordered[1].imageUrl, size = 58.dp)
        } else {
            FoodPhoto(
                line.imageUrl,
                line.name,
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
        }
        // weight(1f) gives this column the width left after the 58dp thumbnail and the 12dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The weighted name wraps and ellipsizes after two lines instead of pushing the
                // subtotal off the row.
                Text(line.name, style = MobileTypo.display(16, FontWeight.Bold), color = colors.ink, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.width(8.dp))
                Text(line.lineSubtotal.rub, style = MobileTypo.number(16, FontWeight.Bold), color = colors.ink)
            }
            when {
                // The unavailable note takes precedence, so at most one of the two shows, and a
                // blank subtitle shows nothing.
                isUnavailable -> Text("Сейчас нет в наличии", style = MobileTypo.text(12, FontWeight.Bold), color = colors.danger)
                line.subtitle.isNotBlank() -> Text(line.subtitle, style = MobileTypo.text(13), color = colors.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The row keeps no quantity state; the stepper's new value goes straight to
            // onChangeQty.
            QuantityStepper(line.quantity, onChangeQty, Modifier, 1, 20, true, true)
        }
    }
}

/*
 * Shows the checkout bottom sheet, which gathers the order form, reloads the pickup or delivery
 * schedule, prices the order and decides whether it can be submitted. Two background loops feed
 * it: one reloads the schedule for the current point, order type and zone, and one asks the server
 * to quote the current form inputs. Every total shown is worked out from the server quote only
 * when the draft stored with that quote equals the current inputs; otherwise the quote passed in
 * is used. The computed values and state holders go to the header, content and footer, and to an
 * acceptance dialog for an app-only offer.
 */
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
                displaySchedule(availability, confirmedSlot, isAsap, selectedSlot, scheduleError, loadSchedule(c, scheduleRequest))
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
    val submitError = remember { mutableStateOf<String?>(null) }
    val pendingAppOrder = remember(c.profile?.id) { mutableStateOf<PendingMobileAcquisition?>(null) }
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
    val hasMobileAcquisitionContent = quote?.mobileAcquisition?.isActive == true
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
    val pendingAcquisition = pendingAppOrder.value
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
            onDismissRequest = { resetPendingIfIdle(c, pendingAppOrder) },
            confirmButton = {
                MobileAcquisitionConfirmButton(c, pendingAcquisition, pendingAppOrder, onDismiss, activity, acquisitionQuote, acquisitionQuoteDraft, acquisitionQuoteFailed, acquisitionQuoteNeedsRefresh, acquisitionQuoteAttempt, submitError)
            },
            dismissButton = { MobileAcquisitionDismissButton(c, pendingAppOrder) },
            title = { Text("Приложение") },
            text = { MobileAcquisitionOfferText(acquisitionOfferDiscount, acquisitionOfferReward) }
        )
    }
    // The footer receives the submit gate and the grand total, along with every input it needs to
    // place the order.
    AppBottomSheet(
        "Оформление",
        { dismissCheckoutSheet(c, onDismiss) },
        { Back(colors, c, onDismiss) },
        { CheckoutSubmitButton(canSubmit, c, point, guestName, phoneDigits.value.text, isDelivery, isAsap, selectedSlot, availability, confirmedSlot, skipCall, freshGift, promoCode, effectiveLoyaltyPointsToSpend, displayedAcquisitionOffer, scheduleRequest, scheduleError, onDismiss, activity, pendingAppOrder, submitError, paymentMethod, comment, acquisitionQuote, acquisitionQuoteDraft, acquisitionQuoteFailed, acquisitionQuoteNeedsRefresh, acquisitionQuoteAttempt, colors, grandTotal) }
    ) {
        // The content receives both the raw loyalty choice holder, so it can change the choice,
        // and the clamped value, for display.
        CheckoutSheetContent(isDelivery, point, c, colors, checkoutCoupon, couponUsable, couponConfirmed, acquisitionQuoteRequest, activity, spendableSubtotal, isAsap, availability, selectedSlot, scheduleError, scheduleAttempt, confirmedSlot, guestName, phoneDigits, skipCall, redeemable, effectiveLoyaltyPointsToSpend, loyaltyPointsToSpend, displayedAcquisitionOffer, paymentMethod, comment, displayedWeeklyDishDiscount, displayedPromoDiscount, promoCode, waitingForMobileAcquisitionQuote, hasMobileAcquisitionContent, giftSelected, giftPrice, freshGift, deliveryCharge, acquisitionQuoteFailed, acquisitionQuoteNeedsRefresh, acquisitionQuoteAttempt, grandTotal, acquisitionQuoteDraft, acquisitionQuote, submitError)
    }
}

/*
 * Builds the checkout sheet as one column of section cards from values and state holders the
 * caller owns and passes in. User actions are passed on to handlers: mode selection, the skip-call
 * switch, coupon retry and the policy link. Which cards appear follows from the inputs, for
 * example whether this is delivery, the point's skip-call threshold, its loyalty flag, and the
 * coupon's availability and check state. The segmented control's index becomes a mode string on
 * the client, and the caller then passes the resulting isDelivery flag back in.
 */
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
    draft: AcquisitionDraft?,
    activity: MainActivity,
    spendableSubtotal: BigDecimal,
    asapState: MutableState<Boolean>,
    availability: MutableState<CheckoutAvailabilityDto?>,
    selectedSlot: MutableState<String?>,
    scheduleError: MutableState<Boolean>,
    scheduleAttempt: MutableIntState,
    confirmedSlot: MutableState<String?>,
    recipientName: MutableState<String>,
    recipientPhone: MutableState<TextFieldValue>,
    skipCallChecked: MutableState<Boolean>,
    redeemableBonus: Int,
    bonusToSpend: Int,
    bonusSpendState: MutableIntState,
    offer: MobileAcquisitionOfferDto?,
    paymentMethod: MutableState<String>,
    comment: MutableState<String>,
    weeklyDishDiscount: BigDecimal,
    promoDiscount: BigDecimal,
    promoCode: String?,
    waitingForOfferQuote: Boolean,
    hasOffer: Boolean,
    giftSelected: Boolean,
    giftPrice: BigDecimal,
    gift: OrderQuoteResponseDto.GiftQuoteDto?,
    deliveryCharge: BigDecimal,
    couponCheckFailed: MutableState<Boolean>,
    quoteNeedsRefresh: MutableState<Boolean>,
    couponRetryRequest: MutableIntState,
    totalAmount: BigDecimal,
    couponCheckedDraft: MutableState<AcquisitionDraft?>,
    couponCheckResult: MutableState<OrderQuoteResponseDto?>,
    checkoutError: MutableState<String?>,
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
                DeliveryAddressSection(client, spendableSubtotal, colors)
            }
        } else {
            SectionCard("Забрать из пиццерии") {
                PickupPointSection(colors, point)
            }
        }
        SectionCard("Когда") {
            DeliveryTimeSection(
                asapState.value,
                colors,
                availability.value,
                selectedSlot.value,
                confirmedSlot.value,
                scheduleError.value,
                { asapState.value = it },
                { CheckoutSheetSelectSlot(it, selectedSlot)() },
                { confirmedSlot.value = it },
                { scheduleAttempt.intValue++ },
            )
        }
        SectionCard("Получатель") {
            ContactSection(recipientName.value, colors, recipientPhone.value, { onStringChanged(recipientName, it) }, { onFieldValueChanged(recipientPhone, it) })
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
                        onCheckedChange = { onSkipCallToggled(client, skipCallChecked, it) },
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
                BonusSection(
                    client,
                    redeemableBonus,
                    bonusToSpend,
                    colors,
                    bonusSpendState,
                    offer,
                    point
                )
            }
        }
        SectionCard("Оплата при получении") {
            PaymentMethodsSection(client, paymentMethod)
        }
        SectionCard("Комментарий") {
            NoteSection(comment)
        }
        SectionCard("Итого по заказу") {
            CheckoutSectionContent(
                client,
                weeklyDishDiscount,
                colors,
                promoDiscount,
                promoCode,
                coupon,
                offer,
                waitingForOfferQuote,
                hasOffer,
                giftSelected,
                giftPrice,
                gift,
                bonusToSpend,
                isDelivery,
                deliveryCharge,
                couponCheckFailed,
                quoteNeedsRefresh,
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
                TextButton(onClick = { retryQuote(couponRetryRequest) }) {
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
                .clickable { openPrivacy(activity) }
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

/*
 * Holds the checkout-screen helpers for a Compose UI. Named extension properties read and write
 * the value of each MutableState holder. A schedule loader posts to the availability endpoint, and
 * a reconciler applies the new schedule to the form state. The buttons and the back link are
 * disabled while client.submitting is true. Submission sets that flag before passing the built
 * action to client.action. The reset and cancel helpers clear the pending acquisition, and the
 * shared state is the Client's submitting flag plus the holders passed in by the caller.
 */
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

@get:JvmName("getScheduleText")
@set:JvmName("setScheduleText")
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
private fun MobileAcquisitionOfferText(value: BigDecimal, cashback: String?) {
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
internal suspend fun loadSchedule(
    client: Client,
    payload: Map<String, String>,
): CheckoutAvailabilityDto {
    val value = client.api.call("client/orders/availability", "POST", codec.encodeToJsonElement(payload))
    return codec.decodeFromJsonElement(value)
}
internal fun displaySchedule(
    schedule: MutableState<CheckoutAvailabilityDto?>,
    confirmedSlot: MutableState<String?>,
    asap: MutableState<Boolean>,
    selectedSlot: MutableState<String?>,
    scheduleError: MutableState<Boolean>,
    value: CheckoutAvailabilityDto,
) {
    // The old notice must be read before the assignment below; the confirmed slot is cleared only
    // when the notice actually changed.
    if (schedule.schedule()?.notice != value.notice) confirmedSlot.slot = null
    schedule.schedule = value
    // A preorder-only schedule turns ASAP delivery off.
    if (value.preorder) asap.flag = false
    // A null or vanished selection falls back to the first slot, or to null if none are offered;
    // for example, with slots 12:00 and 12:30 and a selection of 11:30, the choice becomes 12:00.
    if (value.slots.contains(selectedSlot.slot).not()) {
        selectedSlot.slot = value.slots.firstOrNull()
        confirmedSlot.slot = null
    }
    // Any schedule that loads, even an identical one, clears the load error.
    scheduleError.flag = false
}

@Composable
private fun MobileAcquisitionConfirmButton(
    client: Client,
    payload: PendingMobileAcquisition,
    pending: MutableState<PendingMobileAcquisition?>,
    clear: () -> Unit,
    host: MainActivity,
    acquisitionQuote: MutableState<OrderQuoteResponseDto?>,
    pricedDraft: MutableState<AcquisitionDraft?>,
    acquisitionFailed: MutableState<Boolean>,
    needsAcquisitionRequote: MutableState<Boolean>,
    acquisitionRetry: MutableIntState,
    submitError: MutableState<String?>,
) {
    TextButton(
        onClick = remember(client, payload, pending, clear, host) {
            {
                // The flag is set before dispatch, so this button, the cancel button and the back
                // link are all disabled immediately.
                client.submitting = true
                client.action(
                    CheckoutSheetRecoverPending(
                        client,
                        payload,
                        clear,
                        host,
                        pending,
                        acquisitionQuote,
                        pricedDraft,
                        acquisitionFailed,
                        needsAcquisitionRequote,
                        acquisitionRetry,
                        submitError,
                    ),
                )
            }
        },
        enabled = !client.submitting,
    ) { Text("Отправить заявку") }
}

@Composable
private fun MobileAcquisitionDismissButton(
    client: Client,
    pending: MutableState<PendingMobileAcquisition?>,
) {
    // Dropping pending and the stored key and body discards the retry payload, so the next
    // submission starts from a fresh quote instead of repeating the earlier order.
    TextButton(
        onClick = remember(client, pending) { { client.cache.edit().remove("pendingKey").remove("pendingBody").apply(); pending.value = null } },
        enabled = !client.submitting,
    ) { Text("Обновить расчет") }
}
// Runs the action only while no order is being submitted.
private fun dismissCheckoutSheet(client: Client, action: () -> Unit) {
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

/*
 * Renders the checkout sheet's submit button, which on tap builds an order body from the sheet's
 * states and the client and hands it to CheckoutSheetPlaceOrder through client.action, and shows
 * either a spinner or the label with the total. The composable reads the caller-owned MutableState
 * holders through delegates. submitting is raised before the request, so a second tap does
 * nothing, and lowered when the order is placed or refused; Client.place clears the cart.
 */
// Bottom of the checkout sheet: the primary button that builds and sends the order
// and shows the order total.
@Composable
private fun CheckoutSubmitButton(
    canSubmit: Boolean,
    client: Client,
    point: PublicPointDto,
    nameState: MutableState<String>,
    phone: String,
    isDelivery: Boolean,
    asapState: MutableState<Boolean>,
    slotState: MutableState<String?>,
    availabilityState: MutableState<CheckoutAvailabilityDto?>,
    confirmedSlotState: MutableState<String?>,
    skipCallState: MutableState<Boolean>,
    gift: OrderQuoteResponseDto.GiftQuoteDto?,
    promoCode: String?,
    bonusPoints: Int,
    offer: MobileAcquisitionOfferDto?,
    scheduleRequest: Map<String, String>,
    scheduleError: MutableState<Boolean>,
    onSuccess: () -> Unit,
    activity: MainActivity,
    pendingState: MutableState<PendingMobileAcquisition?>,
    errorState: MutableState<String?>,
    paymentMethodState: MutableState<String>,
    commentState: MutableState<String>,
    acquisitionQuote: MutableState<OrderQuoteResponseDto?>,
    acquisitionDraft: MutableState<AcquisitionDraft?>,
    acquisitionFailed: MutableState<Boolean>,
    acquisitionNeedsRefresh: MutableState<Boolean>,
    acquisitionRetry: MutableIntState,
    colors: PapaPizzaColors,
    total: BigDecimal,
) {
    // Declared with var so the click handler can write into the caller's errorState; the other
    // delegates are read-only views.
    var errorText by errorState
    val name by nameState
    val paymentMethod by paymentMethodState
    val comment by commentState
    val isAsap by asapState
    val slot by slotState
    val availability by availabilityState
    val confirmedSlot by confirmedSlotState
    val skipCall by skipCallState

    Box(Modifier.padding(16.dp)) {
        MobilePrimaryButton(
            onClick = submit@{
                // Mirrors enabled = canSubmit: when false, the handler leaves submitting and
                // errorText untouched.
                if (!canSubmit || client.submitting) return@submit
                // Raised before the body is built, so the next recomposition swaps the label for
                // the spinner.
                client.submitting = true
                // Clears the previous failure message before the new attempt.
                errorText = null

                // Address and zone are sent only for delivery, and the time only for an order at a
                // chosen time. Skipping the call is sent only if the profile offers it.
                // For preorderConfirmed: if availability.preorder is true and both confirmedSlot and
                // slot are "19:30", it is true, but if the user picks "20:00" it becomes false.
                val body = CreateClientOrderBodyDto(
                    // Still a preorder only while the chosen time is the offered preorder slot.
                    preorderConfirmed = availability?.preorder == true && confirmedSlot == slot,
                    idempotencyKey = "",
                    pointOfSaleId = point.id,
                    orderType = client.fulfillmentMode,
                    customerName = name.trim(),
                    customerPhone = PhoneFormat.display(phone),
                    deliveryAddress = if (isDelivery) client.formattedFullAddress else null,
                    deliveryZoneId = if (isDelivery) client.selectedZone?.id else null,
                    paymentMethod = paymentMethod,
                    isAsap = isAsap,
                    deliveryTime = slot.takeIf { !isAsap },
                    comment = comment.nilIfBlank(),
                    promoCode = promoCode,
                    loyaltyPointsUsed = bonusPoints,
                    skipCall = skipCall && client.profile?.skipCall?.available == true,
                    giftSelected = gift != null,
                    giftPromotionId = gift?.promotionId,
                    giftSizeId = gift?.sizeId,
                    items = client.cart.map { it.toOrderLineBody() },
                ).confirmAcquisition(offer)

                // The schedule is checked again and the order placed through Client.place, which
                // keeps the idempotency key until the server answers.
                client.action(
                    CheckoutSheetPlaceOrder(
                        body, client, onSuccess, activity, scheduleRequest, availabilityState, confirmedSlotState, asapState, slotState,
                        scheduleError, pendingState, acquisitionQuote, acquisitionDraft, acquisitionFailed, acquisitionNeedsRefresh, acquisitionRetry, errorState,
                    ),
                )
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

/*
 * Renders the delivery part of checkout as a Compose extension on ColumnScope, so each block
 * stacks in the caller's column. There is no local state: every card, tap and text field reads or
 * writes properties of the passed Client, and recomposition then redraws from those values. Taps
 * on saved addresses and typing in the street field share client.deliveryStreet, while zone cards
 * set client.selectedZone. The cost must be non-null when called, because the perk hint is
 * computed from it first.
 */
// Блок адреса доставки в оформлении заказа: подсказка о бонусе, сохранённые адреса,
// зоны доставки и поля адреса.
@Composable
private fun ColumnScope.DeliveryAddressSection(client: Client, cost: BigDecimal?, colors: PapaPizzaColors) {
    // Подсказка о бонусе к заказу с прогрессом до порога.
    val hint = client.cartPerkHint(cost!!, false)
    // A null hint means the whole bonus card is skipped and the saved addresses become the first
    // block.
    if (hint != null) {
        // The same isReached flag picks the card background, icon tint, text colour and bar
        // colour, so all four switch together when the threshold is met.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (hint.isReached) colors.basilSoft else colors.paper)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(hint.symbol, tint = if (hint.isReached) colors.basil else colors.ultramarine, size = 15.dp)
                Text(
                    hint.text,
                    color = if (hint.isReached) colors.basil else colors.ink,
                    style = MobileTypo.display(13, FontWeight.Bold),
                )
            }
            // The lambda form reads hint.progress at draw time, and the indicator treats the
            // converted Float as a fraction from 0 to 1.
            LinearProgressIndicator(
                progress = { hint.progress.toFloat() },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(CircleShape),
                color = if (hint.isReached) colors.basil else colors.saffron,
                trackColor = colors.line,
            )
        }
    }
    // Сохранённые адреса клиента — горизонтальной лентой.
    if (client.addresses.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each card's identity when the list changes; ids must be unique,
            // since a lazy row rejects duplicate keys.
            items(client.addresses, key = { it.id }) { saved ->
                Row(
                    modifier = Modifier
                        .widthIn(min = 168.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.paper)
                        .clickable(onClick = ApplySavedAddress(client, saved))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier.size(32.dp).clip(CircleShape).background(colors.mist),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppIcon("📍", size = 17.dp)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // The title is cut at one line without an ellipsis, while the address text
                        // below gets one.
                        Text(saved.city, color = colors.ultramarine, fontSize = 10.sp, style = MobileTypo.display(10, FontWeight.Bold), maxLines = 1)
                        Text(saved.address, color = colors.ink, fontSize = 12.sp, style = MobileTypo.display(12, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
    // Активные зоны доставки — по две в ряд, выбранная подсвечивается.
    if (client.activeZones.isNotEmpty()) {
        // Zones are laid out in rows of two; five zones, for example, give rows of 2, 2 and 1.
        client.activeZones.chunked(2).forEach { rowZones ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowZones.forEach { zone ->
                    val active = client.selectedZone?.id == zone.id
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (active) colors.deepInk else colors.paper)
                            .clickable {
                                // Picking a zone also clears zoneNeedsRequest, so both values
                                // change in the same tap.
                                client.updateSelectedZone(zone)
                                client.zoneNeedsRequest = false
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            zone.name,
                            color = if (active) Color.White else colors.ink,
                            style = MobileTypo.display(13, FontWeight.Bold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Both lines are limited to one line, but only the name gets an ellipsis
                        // when it is too long.
                        Text(
                            zone.subtitleLabel(),
                            color = if (active) Color.White.copy(alpha = 0.8f) else colors.muted,
                            style = MobileTypo.number(12, FontWeight.Medium),
                            maxLines = 1,
                        )
                    }
                }
                // Одиночная зона в ряду занимает только половину ширины.
                if (rowZones.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
    // Поля адреса доставки.
    MobileTextField(value = client.deliveryStreet, onValueChange = { client.deliveryStreet = it }, label = "Улица и дом")
    // Top alignment keeps the paired fields level at their top edge even if one becomes taller
    // than the other.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        MobileTextField(value = client.apartment, onValueChange = { client.apartment = it }, label = "Кв. / офис", modifier = Modifier.weight(1f))
        MobileTextField(value = client.entrance, onValueChange = { client.entrance = it }, label = "Подъезд", modifier = Modifier.weight(1f))
    }
    // Floor and intercom share the row equally through matching weights, like apartment and
    // entrance above.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        MobileTextField(value = client.floor, onValueChange = { client.floor = it }, label = "Этаж", modifier = Modifier.weight(1f))
        MobileTextField(value = client.intercom, onValueChange = { client.intercom = it }, label = "Домофон", modifier = Modifier.weight(1f))
    }
}

/*
 * Two stateless Compose sections for a checkout column: one for delivery time, one for contact
 * details. They draw only the values passed in and report every edit through callbacks, so the
 * caller owns all state and must feed changes back. In the time section, tapping a slot makes it
 * pending, and for preorders a checkbox then confirms that pending slot.
 */
@Composable
private fun ColumnScope.DeliveryTimeSection(
    asapSelected: Boolean,
    colors: PapaPizzaColors,
    availability: CheckoutAvailabilityDto?,
    pendingSlot: String?,
    confirmedSlot: String?,
    loadFailed: Boolean,
    onAsapSelectedChange: (Boolean) -> Unit,
    onPendingSlotChange: (String) -> Unit,
    onSelectedSlotChange: (String?) -> Unit,
    onRetry: () -> Unit,
) {
    // While availability is null, a retry button appears only if loadFailed is set; otherwise a
    // loading text shows. The slot row below can still show, empty, when asapSelected is false.
    if (availability == null) {
        if (loadFailed) {
            TextButton(onClick = onRetry, content = retryScheduleLabel)
        } else {
            Text("Загружаем время заказа…")
        }
    } else if (availability.preorder) {
        // Preorder mode replaces the fast-or-scheduled switch with a notice; a null notice gives
        // an empty row.
        NoticeRow(availability.notice.orEmpty(), NoticeTone.INFO)
        if (pendingSlot != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked only while confirmedSlot equals pendingSlot, so picking another slot
                // unchecks it with no callback: confirmed "12:00" with pending "13:00" shows
                // unchecked. Unchecking reports null.
                Checkbox(
                    checked = confirmedSlot == pendingSlot,
                    onCheckedChange = { checked ->
                        onSelectedSlotChange(if (checked) pendingSlot else null)
                    },
                )
                Text("Подтверждаю дату и время предзаказа")
            }
        }
    } else {
        // Index 0 reports true (as soon as possible); any other index reports false.
        SegmentedControl(
            options = listOf("Как можно быстрее", "Ко времени"),
            selectedIndex = if (asapSelected) 0 else 1,
            onSelect = { index ->
                onAsapSelectedChange(index == 0)
            },
        )
    }
    // The slot row depends only on asapSelected, not on preorder mode, so preorder slots show only
    // while asapSelected is false.
    if (!asapSelected) {
        Text(
            "Выберите время по Москве",
            color = colors.muted,
            style = MobileTypo.text(13, FontWeight.Medium),
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val slots = availability?.slots ?: emptyList()
            // Slot strings are the item keys, and LazyRow needs unique keys, so the slot list must
            // hold no duplicates.
            items(slots, key = { it }) { slot ->
                val selected = slot == pendingSlot
                // The pending slot swaps the ink and paper colours for its background and text.
                Text(
                    slot,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) colors.ink else colors.paper)
                        .clickable { onPendingSlotChange(slot) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) colors.paper else colors.ink,
                    style = MobileTypo.text(13, FontWeight.Medium),
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.ContactSection(
    customerName: String,
    colors: PapaPizzaColors,
    phone: TextFieldValue,
    onCustomerNameChange: (String) -> Unit,
    onPhoneChange: (TextFieldValue) -> Unit,
) {
    MobileTextField(customerName, onCustomerNameChange, "Ваше имя")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.paper)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "+7" prefix is plain text beside the field and is not part of the phone value.
        Text("+7", color = colors.ink, style = MobileTypo.number(16, FontWeight.Bold))
        MobilePhoneField(phone, onPhoneChange)
    }
}

/*
 * Drives the bonus-spending part of checkout: small handlers write into Compose state holders
 * passed in by the caller, and BonusSection renders a slider and three preset chips that route
 * every change through those handlers. When the client is not signed in or has no available
 * bonuses, it shows a cashback hint instead. The composable displays the spent parameter but
 * writes to spentState, so the caller must pass spent from that same state for the slider and
 * chips to reflect changes.
 */
private fun onStringChanged(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onFieldValueChanged(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun onSkipCallToggled(
    client: Client,
    skipCallState: MutableState<Boolean>,
    checked: Boolean,
) {
    skipCallState.value = checked
    // Both the screen state and the client are updated here, so one toggle changes the switch and
    // informs the client together.
    client.updateLastSkipCall(checked)
}

private fun setSpentFromSlider(spentState: MutableIntState, value: Float) {
    // The slider reports floats, and rounding to the nearest whole number keeps spent an integer
    // bonus amount; for example, 12.6 becomes 13.
    spentState.value = value.roundToInt()
}

private fun resetSpent(spentState: MutableIntState) {
    spentState.value = 0
}

private fun setHalfSpent(available: Int, spentState: MutableIntState) {
    // Integer division rounds down, so 7 available bonuses give 3.
    spentState.value = available / 2
}

private fun setMaxSpent(available: Int, spentState: MutableIntState) {
    spentState.value = available
}

// Bonus spending controls for signed-in users with a balance; otherwise a cashback hint.
@Composable
private fun ColumnScope.BonusSection(
    client: Client,
    available: Int,
    spent: Int,
    c: PapaPizzaColors,
    spentState: MutableIntState,
    offer: MobileAcquisitionOfferDto?,
    point: PublicPointDto,
) {
    if (client.api.signedIn && available > 0) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Списать бонусы", color = c.ink, style = MobileTypo.text(15, FontWeight.Medium))
            Text(
                MoneyFormat.discount(BigDecimal(spent)),
                color = c.basil,
                style = MobileTypo.number(18, FontWeight.ExtraBold),
            )
        }
        Slider(
            value = spent.toFloat(),
            onValueChange = { setSpentFromSlider(spentState, it) },
            valueRange = 0f..available.toFloat(),
            colors = SliderDefaults.colors(c.ultramarine, c.ultramarine),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BonusChip("Не списывать", spent == 0) { resetSpent(spentState) }
            // The available > 1 guard keeps this chip unselected when available is 1. In that case
            // 1 / 2 is 0, which would otherwise match the "Не списывать" chip at the same time.
            BonusChip("Половину", spent == available / 2 && available > 1) { setHalfSpent(available, spentState) }
            BonusChip("Максимум", spent == available) { setMaxSpent(available, spentState) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(AppSymbol.GIFT, c.basil, 18.dp)
            // A promotional cashback label takes priority over the point's percentage. If neither
            // is set, the hint falls back to 5.
            val text = offer?.cashbackLabel?.let { "Кешбэк по акции: $it после выполнения заказа" }
                ?: "Начислим до ${point.cashbackPercent ?: 5}% бонусами после выполнения заказа"
            Text(text, color = c.basil, style = MobileTypo.text(14, FontWeight.Medium))
        }
    }
}

/*
 * Builds the checkout's payment choice and its free-text comment. Two side-by-side tiles show
 * which method is selected by comparing the stored value with "CARD" or "CASH", and clicking one
 * writes that value and reports it to the client. Both sections read and write the same
 * MutableState<String>, only through the shared accessor helpers.
 */
@Composable
private fun ColumnScope.PaymentMethodsSection(client: Client, state: MutableState<String>) {
    // Selecting a tile stores the method locally and remembers it on the client.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // remember keyed on client keeps one lambda across recompositions and rebuilds it only
        // when the client instance changes. Clicking writes the local state first, then records
        // the choice on the client.
        val onPickCard: () -> Unit = remember(client) {
            { setPaymentMethod(state, "CARD"); client.updateLastPaymentMethod("CARD") }
        }
        // weight(1f) on both tiles splits the row evenly after the 10 dp gap. If the stored method
        // is neither string, no tile shows as selected.
        PaymentTile(
            title = "Картой",
            symbol = AppSymbol.CARD,
            selected = paymentMethodOf(state) == "CARD",
            onClick = onPickCard,
            modifier = Modifier.weight(1f)
        )
        // Mirrors the card handler, with "CASH" written to both places.
        val onPickCash: () -> Unit = remember(client) {
            { setPaymentMethod(state, "CASH"); client.updateLastPaymentMethod("CASH") }
        }
        PaymentTile(
            title = "Наличными",
            symbol = AppSymbol.CASH,
            selected = paymentMethodOf(state) == "CASH",
            onClick = onPickCash,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun ColumnScope.NoteSection(state: MutableState<String>) {
    val onNoteChange: (String) -> Unit = remember { { newValue -> setNote(state, newValue) } }
    // The field is multi-line with at least four lines. Each edit goes through setNote, and the
    // shown text is read back via noteOf on the next recomposition.
    MobileTextField(
        value = noteOf(state),
        onValueChange = onNoteChange,
        placeholder = "Например: без лука, сдача с 2000 ₽",
        singleLine = false,
        minLines = 4
    )
}

/*
 * Builds the checkout order summary in Compose from values computed by the caller, and renders
 * nothing is recomputed here except which rows appear. Discount rows show only for positive
 * amounts. The failure message ties the promo and offer flags together. The retry button and
 * retryQuote share one contract: each increments quoteRefresh. The button also clears quoteFailed
 * first.
 */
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
    hasOffer: Boolean,
    giftSelected: Boolean,
    giftAmount: BigDecimal,
    gift: OrderQuoteResponseDto.GiftQuoteDto?,
    bonuses: Int,
    isDelivery: Boolean,
    deliveryFee: BigDecimal,
    quoteFailed: MutableState<Boolean>,
    quoteNeedsRefresh: MutableState<Boolean>,
    quoteRefresh: MutableIntState,
    total: BigDecimal,
) {
    SummaryRow("Блюда", client.cartItemsTotal.rub)

    // Only a strictly positive amount adds this row, so a zero or negative value draws nothing.
    if (weeklyDiscount > BigDecimal.ZERO) SummaryRow(
        "Блюдо недели",
        MoneyFormat.discount(weeklyDiscount),
        colors.basil
    )
    // Both a positive discount and a non-null code are needed. A coupon only changes the label,
    // and the amount still comes from promoDiscount.
    if (promoDiscount > BigDecimal.ZERO && promoCode != null) {
        SummaryRow(
            if (coupon != null) "Купон из игры" else "Промокод $promoCode",
            MoneyFormat.discount(promoDiscount),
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
    // The message needs quoteFailed plus at least one reason to wait for the quote. For example,
    // quoteFailed true with all three of those flags false shows nothing.
    if (quoteFailed.value && (hasOffer || quoteNeedsRefresh.value || giftSelected)) {
        Text("Не удалось проверить акцию. Сумма показана без акции.", color = colors.danger, style = MobileTypo.text(13))
        // Clearing quoteFailed hides this block on the next recomposition, even before the counter
        // bump leads to anything.
        TextButton(onClick = {
            quoteFailed.value = false
            quoteRefresh.intValue += 1
        }) { Text("Повторить") }
    }
    if (giftAmount > BigDecimal.ZERO && gift != null) SummaryRow(gift.name, giftAmount.rub, colors.basil)
    if (bonuses > 0) SummaryRow("Бонусы", MoneyFormat.discount(bonuses.toBigDecimal()), colors.basil)
    // compareTo is used because BigDecimal.equals also compares scale. So 0.00 counts as free
    // here, while equals would reject it.
    if (isDelivery) SummaryRow(
        "Доставка",
        if (deliveryFee.compareTo(BigDecimal.ZERO) == 0) "Бесплатно" else deliveryFee.rub,
        if (deliveryFee.compareTo(BigDecimal.ZERO) == 0) colors.basil else colors.ink,
    )
    else SummaryRow("Самовывоз", "Бесплатно", colors.basil)
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = colors.line)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("К оплате", color = colors.ink, style = MobileTypo.display(17, FontWeight.Bold))
        Spacer(Modifier.weight(1f))
        // The total is shown as passed in and is not summed from the rows above.
        Text(total.rub, color = colors.ink, style = MobileTypo.number(22, FontWeight.ExtraBold))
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

/*
 * Draws the small building blocks of a checkout screen: a pill-shaped bonus chip, a payment method
 * tile and a label/value summary line. The chip and the tile share one selection style: when
 * selected, the background switches from the palette's paper colour to deepInk and the content
 * turns white. Both report taps only through the onClick lambda the caller passes, so the caller
 * holds the selection state. All colours come from MobilePalette.current, which must be provided
 * higher in the composition.
 */
/**
 * Modifier order matters here: clip comes before background so the fill is round, and padding
 * comes after clickable so the padded area also takes taps.
 */
@Composable
private fun BonusChip(title: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MobilePalette.current
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(CircleShape)
            .background(if (selected) colors.deepInk else colors.paper)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = if (selected) Color.White else colors.ink, style = MobileTypo.display(13, FontWeight.Bold))
    }
}

/**
 * The caller's modifier is chained first, so sizing such as width or weight from the parent
 * applies before the minimum height, clip and background.
 */
@Composable
private fun PaymentTile(
    title: String,
    symbol: AppSymbol,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MobilePalette.current
    Row(
        modifier = modifier
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.deepInk else colors.paper)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon uses the same selected-dependent tint as the title, so both flip to white
        // together.
        AppIcon(symbol, if (selected) Color.White else colors.ink, 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(title, color = if (selected) Color.White else colors.ink, style = MobileTypo.display(15, FontWeight.Bold))
    }
}

/**
 * The default tint is read from the palette at each call, so callers override it only to highlight
 * a value.
 */
@Composable
private fun SummaryRow(title: String, value: String, tint: Color = MobilePalette.current.ink) {
    val colors = MobilePalette.current
    // Top alignment keeps the title level with the first line of the value if the value text
    // wraps.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(title, color = colors.muted, style = MobileTypo.text(14))
        Text(value, color = tint, style = MobileTypo.number(15, FontWeight.SemiBold))
    }
}

/*
 * Shows a full-screen confirmation for a placed order and runs a one-time celebration. The check
 * badge writes its center into state from a layout callback. That state keys a LaunchedEffect
 * which, once the center is non-zero, sets the celebrated flag, plays a long-press haptic and
 * emits sparkles on the sheet layer. The same flag springs the badge from 0.6 to full scale.
 * Optional order fields decide which text lines appear, and onDone is the only way out.
 */
// Order confirmation screen: a celebratory check badge, order totals,
// discount and cashback hints and a button to finish.
@Composable
fun OrderAcceptedOverlay(order: ClientOrderDto, onDone: () -> Unit, onTrack: (() -> Unit)? = null) {
    val p = MobilePalette.current
    val haptic = LocalHapticFeedback.current
    val reduceMotion = rememberReduceMotion()
    val context = LocalContext.current
    // Held with remember, so later recompositions do not repeat the haptic and sparkles; being
    // remember rather than rememberSaveable, it does not survive a configuration change.
    var celebrated by remember { mutableStateOf(false) }
    // Offset.Zero stands for "not yet laid out", so the effect waits until the badge has reported
    // a real position.
    var checkCenter by remember { mutableStateOf(Offset.Zero) }
    // A damping ratio of 0.65 lets the spring overshoot slightly past 1 before settling, giving a
    // pop; until celebration the badge sits at 60% size.
    val checkScale by animateFloatAsState(
        targetValue = if (celebrated) 1f else 0.6f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 350f),
        label = "acceptScale",
    )

    // Celebrate once, as soon as the check badge has been laid out.
    LaunchedEffect(order.id, checkCenter) {
        if (!celebrated && checkCenter != Offset.Zero) {
            celebrated = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // System sound is switched off here, and the reduce-motion setting is passed on so the
            // emitter can scale back the effect.
            GoldenSparkleCenter.emit(
                originInWindow = checkCenter,
                context = context,
                intensity = SparkleIntensity.RICH,
                layers = setOf(SparkleLayer.SHEET),
                reduceMotion = reduceMotion,
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This spacer and the one before the button share the leftover height equally, so the
            // text block is centered in the space above a bottom-pinned button.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .trackCenterInRoot { checkCenter = it }
                    .scale(checkScale)
                    .clip(CircleShape)
                    .background(p.saffron),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(symbol = AppSymbol.CHECK, color = p.onSaffron, size = 48.dp)
            }
            Text(
                text = if (order.pendingConfirmation) "Предзаказ принят!" else "Заказ отправлен!",
                color = p.ink,
                style = MobileTypo.display(30, FontWeight.ExtraBold),
                textAlign = TextAlign.Center,
            )
            // The amount line appears only when totalAmount is non-null.
            order.totalAmount?.let {
                Text(
                    text = "К оплате: ${it.rub}",
                    color = p.ink,
                    style = MobileTypo.number(22, FontWeight.Bold),
                )
            }
            // takeIf drops zero and negative discounts, so a discount of 0 shows no line at all.
            order.mobileAcquisitionDiscount
                ?.takeIf { it.signum() > 0 }
                ?.let {
                    Text(
                        text = "Скидка в приложении: ${MoneyFormat.discount(it)}",
                        color = p.basil,
                        style = MobileTypo.text(15, FontWeight.SemiBold),
                    )
                }
            // The cashback line is shown only when the helper returns a non-null label for the
            // percent and multiplier.
            mobileAcquisitionCashbackLabel(
                order.mobileAcquisitionCashbackBonusPercent,
                order.mobileAcquisitionCashbackMultiplier,
            )?.let {
                Text(
                    text = "Кешбэк после выполнения: $it",
                    color = p.basil,
                    style = MobileTypo.text(15, FontWeight.SemiBold),
                )
            }
            // skipCall picks the message promising confirmation without a phone call.
            Text(
                text = if (order.skipCall) {
                    "Подтвердим без звонка и пришлём уведомление о готовности."
                } else {
                    "Мы пришлём уведомление, как только начнём готовить."
                },
                color = p.muted,
                style = MobileTypo.text(16),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Spacer(Modifier.weight(1f))
            MobilePrimaryButton(onClick = onDone) { Text("НА ГЛАВНУЮ") }
            // Opens the orders tab on this order.
            onTrack?.let { MobileSecondaryButton(onClick = it, content = trackOrderLabel) }
        }
        // Placed last inside the Box, so sparkles on the SHEET layer draw above all the content.
        GoldenSparkleOverlay(layer = SparkleLayer.SHEET)
    }
}


// The pizzeria a pickup order is collected from.
@Composable
private fun ColumnScope.PickupPointSection(colors: PapaPizzaColors, point: PublicPointDto) {
    Text(point.name, color = colors.ink, style = MobileTypo.display(15, FontWeight.Bold))
    point.address.nilIfBlank()?.let { Text(it, color = colors.muted, style = MobileTypo.text(13)) }
}

private fun paymentMethodOf(state: MutableState<String>): String = state.value

private fun noteOf(state: MutableState<String>): String = state.value

private fun setPaymentMethod(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNote(state: MutableState<String>, s: String) {
    state.value = s
}
