/*
 * Connects a WebView page to the app through a message channel named WinterMarket and checks the
 * market data it sends. The install and remove functions register and drop the listener by the
 * same channel name, and both do nothing when WebView lacks listener support. The validators check
 * days, item ids and trade sides.
 */
package ru.dorlemex.app

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal const val WINTER_MARKET_CHANNEL = "WinterMarket"
internal const val WINTER_MARKET_ENDPOINT = "client/mobile-games/market"

private val marketDate = Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""")
internal val marketUuid = Regex(
    """[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""",
)
internal val marketErrors = setOf(
    "AUTH_REQUIRED",
    "MARKET_DISABLED",
    "POS_DISABLED",
    "DAY_UNAVAILABLE",
    "OFFER_UNAVAILABLE",
    "INSUFFICIENT_ITEMS",
    "OFFER_LIMIT",
    "REQUEST_CONFLICT",
    "INVALID_REQUEST",
    "MARKET_UNAVAILABLE",
    "RATE_LIMITED",
)

internal fun supportsWinterMarketChannel(): Boolean =
    WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

@SuppressLint("RequiresFeature")
internal fun installWinterMarketChannel(
    web: WebView,
    receive: (WebView, String, String, Boolean) -> Unit,
) {
    // Without listener support no channel is installed and receive is never called.
    if (!supportsWinterMarketChannel()) return
    @Suppress("RequiresFeature")
    WebViewCompat.addWebMessageListener(
        web,
        WINTER_MARKET_CHANNEL,
        setOf(WINTER_ORIGIN),
    ) { source, message, origin, mainFrame, _ ->
        if (message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
        // Non-string messages and null data are dropped; the origin Uri reaches receive as a
        // string.
        message.data?.let { receive(source, it, origin.toString(), mainFrame) }
    }
}

internal fun removeWinterMarketChannel(web: WebView) {
    if (supportsWinterMarketChannel()) {
        @Suppress("RequiresFeature")
        WebViewCompat.removeWebMessageListener(web, WINTER_MARKET_CHANNEL)
    }
}

/**
 * Needs the yyyy-MM-dd shape and a real date: 2024-02-30 passes the regex, but parsing throws and
 * the result is false; years below 1000 are refused.
 */
internal fun String.validDay(): Boolean =
    matches(marketDate) && runCatching { LocalDate.parse(this).year >= 1000 }.getOrDefault(false)

/**
 * Every check must hold; a request without a day skips only the unlocked-day check.
 */
internal fun marketRouteIsAuthorized(
    sourceOrigin: String,
    isMainFrame: Boolean,
    currentUrl: String?,
    request: WinterMarketRequest,
    unlockedDays: Set<String>,
): Boolean = sourceOrigin == WINTER_ORIGIN && isMainFrame &&
    winterGameIsOpen(currentUrl, setOf(request.game)) &&
    (request.day == null || request.day in unlockedDays)

/**
 * 0 to 35 without 7 leaves 35 valid ids.
 */
internal fun Int.isItemId(): Boolean = this in 0..35 && this != 7

/**
 * Three items of quantity 9 sum to 27 and fail the limit of 20; a repeated id shrinks the set and
 * fails too.
 */
internal fun List<WinterMarketItem>.validSide(): Boolean =
    size in 1..5 &&
        all { it.itemId.isItemId() && it.quantity in 1..9 } &&
        sumOf { it.quantity } <= 20 &&
        mapTo(HashSet(), WinterMarketItem::itemId).size == size

/**
 * Null for a missing key, a non-primitive, or a non-string primitive such as 5.
 */
internal fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)
    ?.takeIf { it.isString }?.content
