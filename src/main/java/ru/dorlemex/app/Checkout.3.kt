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
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.math.BigDecimal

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
    giftDiscount: BigDecimal,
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
                        { quantity -> client.updateQuantity(line, quantity) },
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
                        // totals, because giftDiscount is passed in ready-made.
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
                        SummaryRow("Блюдо недели", MoneyFormat.discount(dishDiscount), color = colors.basil)
                    }
                    // The promo row needs both a positive discount and a non-null code, because
                    // the code is part of the label.
                    if (promoDiscount > BigDecimal.ZERO && promoCode != null) {
                        SummaryRow("Промокод $promoCode", MoneyFormat.discount(promoDiscount), color = colors.basil)
                    }
                    // The first-order offer can contribute two independent rows: a discount shown
                    // only when it is positive, and a cashback label shown whenever it is
                    // non-null.
                    val mobileAcquisition = quote?.mobileAcquisition
                    if (mobileAcquisition != null) {
                        if (mobileAcquisition.discount.signum() > 0) {
                            SummaryRow("Первый заказ в приложении", MoneyFormat.discount(mobileAcquisition.discount), color = colors.basil)
                        }
                        mobileAcquisition.cashbackLabel?.let { label ->
                            SummaryRow("Кешбэк за первый заказ", label, color = colors.basil)
                        }
                    }
                    // This row reads the gift name from quote.gift directly, not from newGift.
                    // Whether it shows depends only on the caller's giftDiscount being positive
                    // and the quote having a gift.
                    if (giftDiscount > BigDecimal.ZERO) {
                        quote?.gift?.let { gift ->
                            SummaryRow(gift.name, giftDiscount.rub, color = colors.basil)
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
                            val cover = suggestedItem?.let { client.heroCoverUrl(it) }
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
                                        modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(12.dp)).background(colors.surface),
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
                                    Text("+ ${suggestion.price.rub}", color = colors.ink, style = MobileTypo.text(12, FontWeight.Bold))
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
                        TextButton(onClick = { client.dismissActiveCoupon() }) { Text("Убрать купон") }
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
