/*
 * Shows a point of sale's advent coupons and owned collectibles in a bottom sheet. PrizeShelfSheet
 * fetches the shelf through c.api only while the client is readable: in the foreground, online, on
 * tab 0 and with a matching advent scope. It keeps the result in a ShelfContent value (Loading,
 * Ready, Failed or Unavailable). It drops any response that arrives after those conditions or the
 * accepted order have changed, and a second effect removes coupons once they expire. A Ready state
 * renders ShelfCollectibles, which looks up owned items in a JSON asset catalog and cuts their
 * icons from an image atlas, followed by a collapsible list of PrizeShelfCouponCard entries.
 */
package ru.dorlemex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared by the expiry formatter and the ticket-count formatter, so months, digits and grouping
 * follow ru-RU rules whatever the device locale is.
 */
private val localeRu: Locale = Locale.forLanguageTag("ru-RU")
/**
 * Formats coupon expiry instants in a fixed zone, so the shown time and the "МСК" suffix added in
 * PrizeShelfCouponCard agree on every device.
 */
private val expiryFormat: DateTimeFormatter = DateTimeFormatter
    .ofPattern("d MMMM, HH:mm", localeRu)
    .withZone(ZoneId.of("Europe/Moscow"))
/**
 * Indexed by a catalog entry's rarity value, in parallel with rarityColors. Both lists have four
 * entries, so a rarity is valid only in 0..3, which ShelfCollectibles checks against these
 * indices.
 */
private val rarityLabels = listOf("Обычный", "Редкий", "Эпический", "Легендарный")
private val rarityColors = listOf(
    Color(0xFF91DFBA),
    Color(0xFF80D9FF),
    Color(0xFFE3AEFF),
    Color(0xFFFFCF68),
)

/**
 * Groups the digits of count with the ru-RU separator and uses no fraction digits, for example
 * 1234567 is printed as three digit groups.
 */
fun formatGameTicketCount(count: Long): String = NumberFormat.getIntegerInstance(localeRu).format(count)

/**
 * The sheet takes over the fetch, retry and expiry handling itself. Callers only receive coupon
 * applications, access revocation, the market link, a summary after each successful load, and the
 * dismissal.
 */
@Composable
fun PrizeShelfSheet(
    c: Client,
    scope: AdventCouponScope,
    onApply: (AdventCoupon) -> Unit,
    onAccessRevoked: () -> Unit,
    onOpenMarket: (() -> Unit)? = null,
    onSummary: (WinterShelfSummary) -> Unit = {},
    onDismiss: () -> Unit,
) {
    val muted = Color(0xFFE0EEE8)
    // Recomputed on every recomposition from the live client fields, and the fetch effect and the
    // remembered state are keyed on it. Losing any one condition stops reading, and regaining them
    // all starts a new fetch.
    val canRead = c.isAppForeground && c.isOnline &&
        c.tab == 0 && c.currentAdventScope() == scope
    // Part of the keys below, so a change of accepted order resets the shelf to Loading and
    // fetches it again for the new order.
    val readSessionOrderId = c.acceptedOrder?.id
    // Keyed by scope only, so the coupon list collapses again when the scope changes but survives
    // retries and reloads.
    var expanded by remember(scope) { mutableStateOf(false) }
    var retry by remember(scope) { mutableIntStateOf(0) }
    // Every key change creates a fresh state in Loading. Bumping retry therefore shows the spinner
    // at once, and the effect with the same keys then fetches again.
    var contentState by remember(scope, canRead, retry, readSessionOrderId) {
        mutableStateOf<ShelfContent>(ShelfContent.Loading)
    }

    // Compose cancels the previous coroutine whenever a key changes, so only one fetch per key set
    // is in flight.
    LaunchedEffect(scope, canRead, retry, readSessionOrderId) {
        if (!canRead) return@LaunchedEffect
        try {
            val response = c.api.adventShelf(scope.pointOfSaleId)
            // Client fields can change while the request is suspended, so the response is applied
            // only if the same conditions and the same order id still hold. Otherwise it is
            // dropped silently.
            if (shelfStillCurrent(c, scope, readSessionOrderId)) {
                val coupons = response.verifiedFor(scope, Instant.now())
                // Coupons are verified against this scope and the instant the response arrived,
                // while collectibles are kept only if they pass the response's own validity check.
                contentState = ShelfContent.Ready(coupons, response.validCollectibles())
                // Reported only after a successful, still-current load, and it carries the
                // verified coupon count rather than the raw count in the response.
                onSummary(response.summary(coupons.size))
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation caused by a key change ends the coroutine instead of
            // being caught below as a generic failure.
            throw e
        } catch (error: HttpFailure) {
            if (!shelfStillCurrent(c, scope, readSessionOrderId)) return@LaunchedEffect
            // Status 401, 403 or 404 means the shelf is gone for this session: the caller is told,
            // and no retry button is offered. Any other HTTP status falls through to Failed, which
            // can be retried.
            if (error.status in listOf(401, 403, 404)) {
                onAccessRevoked()
                contentState = ShelfContent.Unavailable
            } else contentState = ShelfContent.Failed
        } catch (_: Exception) {
            // Any other error, such as a parse failure, shows Failed, again only if the shelf is
            // still current.
            if (shelfStillCurrent(c, scope, readSessionOrderId)) {
                contentState = ShelfContent.Failed
            }
        }
    }

    // This is null in every state other than Ready, which keeps the expiry effect below idle.
    val shown = contentState as? ShelfContent.Ready
    // Re-filter the coupons once the first one expires.
    LaunchedEffect(shown, canRead) {
        // With an empty coupon list there is nothing to wait for, so the effect ends.
        if (!canRead || shown == null) return@LaunchedEffect
        val coupon = shown.coupons.firstOrNull() ?: return@LaunchedEffect
        // The wait is clamped to at least 1 ms. A coupon expiring 30 s from now waits 30000 ms,
        // while one that has already expired gives a negative duration and is re-filtered after 1
        // ms.
        delay(
            maxOf(
                Duration.between(Instant.now(), coupon.expiresAt).toMillis(),
                1L,
            ),
        )
        // The identity check skips the update if a retry or reload replaced the state during the
        // wait, so stale coupons never overwrite newer content.
        if (contentState === shown) {
            // Writing the filtered copy changes shown, so this effect can run again for the new
            // list's first coupon.
            contentState = shown.copy(
                coupons = shown.coupons.filter {
                    // Filters with the client's current scope rather than the sheet's scope, so
                    // coupons that no longer fit where the user is now are removed as well.
                    it.isUsable(c.currentAdventScope())
                },
            )
        }
    }

    AppBottomSheet(
        title = "Полка призов",
        onDismiss = onDismiss,
        topContent = { },
    ) {
        // The night shelf is the backdrop of the white texts below.
        Box {
        // The background is sized to the column below it, so it stretches with the content instead
        // of setting the sheet's height.
        Box(Modifier.matchParentSize(), content = { shelfBackgroundContent() })
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When reading is not possible, the hint appears only while the app is in the
            // foreground. In the background the sheet body stays empty.
            if (!canRead) {
                if (c.isAppForeground) {
                    Text("Чтобы увидеть призы, подключитесь к интернету.", color = muted, style = MobileTypo.text(15))
                }
            } else when (val state = contentState) {
                ShelfContent.Loading -> Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Загружаем призы…", color = muted, style = MobileTypo.text(15))
                }
                ShelfContent.Unavailable -> Text("Полка призов сейчас недоступна.", color = Color.White, style = MobileTypo.text(15))
                ShelfContent.Failed -> {
                    Text("Не удалось загрузить призы.", color = Color.White, style = MobileTypo.text(15))
                    // Incrementing retry changes the remembered state's key, which resets to
                    // Loading and restarts the fetch effect.
                    MobileSecondaryButton(onClick = { retry += 1 }, fullWidth = false, content = shelfRetryLabel)
                }
                is ShelfContent.Ready -> {
                    ShelfCollectibles(state.collectibles)
                    // The market link appears only when the caller supplies a handler.
                    if (onOpenMarket != null) TrophyMarketLink(onOpenMarket)
                    // Filtered again against the sheet's scope on every recomposition. The header
                    // count and the cards both use this list, so they always agree.
                    val coupons = state.coupons.filter { it.isUsable(scope) }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brush.verticalGradient(listOf(Color(0xFF604022), Color(0xFF2E190F))))
                            .border(1.dp, Color(0xFFAE8253), RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping the title toggles the list, and the arrow shows whether it is
                        // open.
                        Text(
                            "Купоны · ${coupons.size}  ${if (expanded) "▴" else "▾"}",
                            modifier = Modifier
                                .weight(1f)
                                .clickable { expanded = !expanded }
                                .padding(vertical = 12.dp),
                            color = Color(0xFFFFDEAC),
                            style = MobileTypo.display(17, FontWeight.Bold),
                        )
                        // Refresh works the same way as retry: the state resets to Loading and the
                        // shelf is fetched again.
                        TextButton(onClick = { retry += 1 }, content = shelfRefreshLabel)
                    }
                    if (expanded) {
                        // The empty hint appears only after the user has expanded the list.
                        if (coupons.isEmpty()) {
                            Text("Когда получите купон в игре, он появится здесь.", color = muted, style = MobileTypo.text(15))
                        } else {
                            Text(
                                "Купон списывается только при оформлении заказа.",
                                color = muted,
                                style = MobileTypo.text(14),
                            )
                            // A card shows a selection label only when the client's chosen coupon
                            // has the same code and is still usable in this scope. Otherwise it
                            // shows the apply button.
                            coupons.forEach { coupon ->
                                PrizeShelfCouponCard(
                                    coupon = coupon,
                                    selectionLabel = c.adventCoupon
                                        ?.takeIf { it.code == coupon.code && it.isUsable(scope) }
                                        ?.let {
                                            // The wording depends on whether the cart is empty.
                                            if (c.cart.isEmpty()) {
                                                "Выбран для корзины"
                                            } else "В корзине"
                                        },
                                    onApply = {
                                        if (coupon.isUsable(c.currentAdventScope())) onApply(coupon)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * Repeats the canRead conditions and adds an order check. Two null order ids count as a match, so
 * a fetch started with no accepted order stays valid while none appears.
 */
private fun shelfStillCurrent(
    client: Client,
    scope: AdventCouponScope,
    completedOrderId: String?,
): Boolean = client.isAppForeground &&
    client.isOnline &&
    client.tab == 0 &&
    client.currentAdventScope() == scope &&
    client.acceptedOrder?.id == completedOrderId

@Composable
fun TrophyShelfNightBackground() {
    // The asset manager comes from the composition's context, which is also the remember key
    // below.
    val context = LocalContext.current

    // The image is decoded once per context. A missing asset, an I/O error or an undecodable file
    // all give null, and then only the solid fill is drawn.
    val night = remember(context) {
        runCatching {

            context.assets
                .open("winter-games/prizes/trophy-shelf-night.webp")
                .use { stream ->
                    BitmapFactory.decodeStream(stream)?.asImageBitmap()
                }
        }.getOrNull()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF09131A)),
    ) {
        if (night != null) {
            // Crop fills the whole box while keeping the aspect ratio, trimming the edges that do
            // not fit.
            Image(
                bitmap = night,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The whole row is one click target with the Button role, so accessibility services announce it as
 * a button.
 */
@Composable
private fun TrophyMarketLink(onClick: () -> Unit) {
    val gold = Color(0xFFFFD769)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF194039))
            .border(1.dp, gold.copy(alpha = 0.49f), RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "⇄",
            color = gold,
            style = MobileTypo.display(25, FontWeight.Bold),
        )
        Column(Modifier.weight(1f)) {
            Text(
                "На Зимний рынок",
                color = Color.White,
                style = MobileTypo.display(16, FontWeight.Bold),
            )
            Text(
                "Обменять сувениры",
                color = Color(0xFFE0EEE8),
                style = MobileTypo.text(12),
            )
        }
        Text(
            "›",
            color = gold,
            style = MobileTypo.display(20, FontWeight.Bold),
        )
    }
}

@Composable
private fun ShelfCollectibles(items: List<WinterMarketItem>) {
    val context = LocalContext.current
    // The catalog is parsed once per context into a map keyed by id. A missing file, bad JSON or a
    // missing field makes the map empty, and every owned item then renders as a blank slot.
    val catalog = remember(context) {
        runCatching {
            val array = JSONArray(
                context.assets
                    .open("winter-games/prizes/catalog.json")
                    .bufferedReader()
                    .use { it.readText() },
            )
            buildMap {
                repeat(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    val entry = ShelfCollectibleEntry(
                        id = item.getInt("id"),
                        title = item.getString("title"),
                        rarity = item.getInt("rarity"),
                    )
                    // With duplicate ids, the later entry replaces the earlier one.
                    put(entry.id, entry)
                }
            }
        }.getOrDefault(emptyMap())
    }
    // The atlas is kept as a platform Bitmap so that cells can be cut from it with
    // Bitmap.createBitmap. If it fails to load, each item shows a star glyph instead.
    val atlas = remember(context) {
        runCatching {
            context.assets
                .open("winter-games/prizes/advent-collectibles.webp")
                .use { stream -> BitmapFactory.decodeStream(stream) }
        }.getOrNull()
    }
    val gold = Color(0xFFEAC478)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF214E40),
                        Color(0xFF102E2A),
                        Color(0xFF0A2022),
                    ),
                ),
            )
            .border(1.5.dp, gold.copy(alpha = 0.73f), RoundedCornerShape(20.dp))
            .padding(9.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(11.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                Text(
                    "✦ СЕВЕРНАЯ КОЛЛЕКЦИЯ",
                    color = gold,
                    style = MobileTypo.display(10, FontWeight.Bold),
                )
                Text(
                    "Витрина трофеев",
                    color = Color.White,
                    style = MobileTypo.display(21, FontWeight.Bold),
                )
            }
            // Counts the owned entries in the list, not their summed quantities.
            Text(
                "${items.size} / 35",
                modifier = Modifier
                    .background(gold.copy(alpha = 0.16f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = gold,
                style = MobileTypo.display(11, FontWeight.Bold),
            )
        }
        // An empty list shows the hint and a single ledge. The loop below then draws no rows.
        if (items.isEmpty()) {
            Text(
                "На полке пока пусто. Новые сувениры из Адвента появятся здесь.",
                color = Color(0xFFE7F1EB),
                style = MobileTypo.text(14),
                modifier = Modifier.padding(14.dp),
            )
            TrophyLedge()
        }
        // Items are laid out three per row with a ledge under each row. For example, 7 items give
        // rows of 3, 3 and 1.
        items.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
            ) {
                row.forEach { owned ->
                    val item = catalog[owned.itemId]
                    // An owned item with no catalog entry, or with a rarity outside the label
                    // list, becomes a weighted spacer so the other cells keep their width.
                    if (item != null && item.rarity in rarityLabels.indices) {
                        val accent = rarityColors[item.rarity]
                        // The atlas is a grid of 4 columns and 9 rows, indexed by collectible id.
                        val icon = remember(atlas, item.id) {
                            atlas?.let {
                                // Cell size is found by integer division. For a 400×900 atlas each
                                // cell is 100×100, and id 6 is cut at x = 6 % 4 × 100 = 200 and y
                                // = 6 / 4 × 100 = 100.
                                val cellWidth = it.width / 4
                                val cellHeight = it.height / 9
                                Bitmap.createBitmap(
                                    it,
                                    item.id % 4 * cellWidth,
                                    item.id / 4 * cellHeight,
                                    cellWidth,
                                    cellHeight,
                                ).asImageBitmap()
                            }
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Column(
                                Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // The radial glow uses the rarity colour, so cells of the same
                                // rarity share a tint behind the icon.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(96.dp)
                                        .background(
                                            Brush.radialGradient(
                                                listOf(
                                                    accent.copy(alpha = 0.34f),
                                                    Color.Transparent,
                                                ),
                                                radius = 145f,
                                            ),
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (icon != null) {
                                        Image(
                                            icon,
                                            null,
                                            Modifier.height(96.dp),
                                        )
                                    } else {
                                        Text("✦", color = accent)
                                    }
                                }
                                Text(
                                    item.title,
                                    color = Color.White,
                                    style = MobileTypo.text(11),
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    modifier = Modifier.heightIn(min = 32.dp),
                                )
                                Text(
                                    rarityLabels[item.rarity],
                                    color = accent,
                                    style = MobileTypo.text(9),
                                    modifier = Modifier
                                        .background(accent.copy(alpha = 0.15f), CircleShape)
                                        .padding(horizontal = 5.dp, vertical = 3.dp),
                                )
                            }
                            // The count badge appears only for duplicates and sits over the cell's
                            // top-right corner.
                            if (owned.quantity > 1) {
                                Text(
                                    "×${owned.quantity}",
                                    color = Color.White,
                                    style = MobileTypo.text(10),
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .background(Color.Black.copy(alpha = 0.63f), CircleShape)
                                        .padding(4.dp),
                                )
                            }
                        }
                    } else Spacer(Modifier.weight(1f))
                }
                // Pads a short last row with spacers. In the 7-item example, the final row gets 2
                // spacers so its single cell keeps one third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            TrophyLedge()
        }
    }
}

/**
 * Drawn as a shelf edge under each row of collectibles, and once under the empty-shelf hint.
 */
@Composable
private fun TrophyLedge() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFE6BA71),
                        Color(0xFF845335),
                        Color(0xFF1F1009),
                    ),
                ),
            ),
    )
}

@Composable
private fun PrizeShelfCouponCard(
    coupon: AdventCoupon,
    selectionLabel: String?,
    onApply: () -> Unit,
) {
    // All colours come from the app palette, unlike the fixed colours of the shelf above.
    val palette = MobilePalette.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(palette.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(palette.saffron),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(AppSymbol.TAG, palette.onSaffron, 17.dp)
            }
            Text(
                coupon.title,
                color = palette.ink,
                style = MobileTypo.display(17, FontWeight.Bold),
            )
        }
        // A dashed divider: a 1 dp line drawn through the vertical centre of a 2 dp canvas, with 4
        // dp dashes and 4 dp gaps.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp),
            onDraw = {
                drawLine(
                    color = palette.line,
                    start = Offset(0f, center.y),
                    end = Offset(size.width, center.y),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        intervals = floatArrayOf(
                            4.dp.toPx(),
                            4.dp.toPx(),
                        ),
                    ),
                )
            },
        )
        // The minimum-order line is shown only when the amount is positive. A zero or negative
        // amount hides it.
        if (coupon.minimumOtherItemsRub.signum() > 0) {
            Text(
                "От ${coupon.minimumOtherItemsRub.rub} за другие блюда, без доставки",
                color = palette.ink,
                style = MobileTypo.text(14),
            )
        }
        // Uses the shared Moscow-zone formatter, so the date, time and "МСК" suffix agree on every
        // device.
        Text(
            "Действует до ${expiryFormat.format(coupon.expiresAt)} МСК",
            color = palette.muted,
            style = MobileTypo.text(14),
        )
        // A selected coupon shows a check mark and its label in place of the apply button, so it
        // cannot be applied twice from the same card.
        if (selectionLabel != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(AppSymbol.CHECK_CIRCLE, palette.ink, 18.dp)
                Text(
                    selectionLabel,
                    color = palette.ink,
                    style = MobileTypo.text(14, FontWeight.Bold),
                )
            }
        } else {
            MobilePrimaryButton(
                onClick = onApply,
                height = 48.dp,
            ) { Text("Использовать купон") }
        }
    }
}
