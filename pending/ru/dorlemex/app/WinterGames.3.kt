package ru.dorlemex.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTag
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

/**
 * Returns null when the key is absent.
 */
internal fun readPreference(preferences: SharedPreferences, key: String): String? =
    preferences.getString(key, null)

/**
 * commit() writes synchronously and returns whether the write succeeded.
 */
internal fun writePreference(preferences: SharedPreferences, key: String, id: String): Boolean =
    preferences.edit().putString(key, id).commit()

private fun markWebViewTag(semantics: SemanticsPropertyReceiver) {
    semantics.testTag = "winter-games-webview"
}

private fun openAdventDay(
    scope: AdventCouponScope,
    openDay: State<(AdventCouponScope, Long) -> Unit>,
    day: Long,
) {
    openAdventDayAction(openDay)(scope, day)
}

private fun couponReady(
    pair: Pair<List<String>, MobileAdventDto>,
    scope: AdventCouponScope,
    advent: State<() -> Boolean>,
    pair1: State<Pair<List<String>, MobileAdventDto>>,
    client: Client,
    marketOpen: State<() -> Boolean>,
): Boolean =
    pilotOpenCheck(advent)() && pair == currentPair(pair1) &&
            isScopeCurrent(client, marketOpen, scope)

private fun openRewardDay(
    scope: AdventCouponScope,
    openDay: State<(AdventCouponScope, Long) -> Unit>,
    day: Long,
) {
    openAdventDayAction(openDay)(scope, day)
}

private fun rewardGameReady(
    pair: Pair<List<String>, MobileAdventDto>,
    scope: AdventCouponScope,
    advent: State<() -> Boolean>,
    enabled: State<Boolean>,
    pair1: State<Pair<List<String>, MobileAdventDto>>,
    client: Client,
    marketOpen: State<() -> Boolean>,
    game: RewardGamePilot,
): Boolean =
    couponGameIsAvailable(
        game,
        pilotOpenCheck(advent)(),
        matchThreeValue(enabled),
    ) &&
            pair == currentPair(pair1) &&
            currentPair(pair1).first.contains(game.key) &&
            isScopeCurrent(client, marketOpen, scope)

private fun publicGameReady(
    pair: Pair<List<String>, MobileAdventDto>,
    scope: AdventCouponScope,
    pair1: State<Pair<List<String>, MobileAdventDto>>,
    client: Client,
    marketOpen: State<() -> Boolean>,
    game: PublicPrizeGame,
): Boolean =
    pair == currentPair(pair1) &&
            currentPair(pair1).first.contains(game.key) &&
            isScopeCurrent(client, marketOpen, scope)

private fun publicTermsLookup(
    publicTerms: State<Map<PublicPrizeGame, PublicPrizeTerms>>,
    game: PublicPrizeGame,
): PublicPrizeTerms? =
    publicPrizeTermsMap(publicTerms)[game]

private fun closePublicPrize(
    scope: AdventCouponScope,
    close: State<(AdventCouponScope) -> Unit>,
) {
    closePublicAction(close)(scope)
}

private fun routeReady(
    pair: Pair<List<String>, MobileAdventDto>,
    client: Client,
    marketScope: AdventCouponScope,
    routeScope: AdventCouponScope,
    viewScope: AdventCouponScope,
    pair1: State<Pair<List<String>, MobileAdventDto>>,
    advent: State<() -> Boolean>,
    marketOpen: State<() -> Boolean>,
    route: String,
): Boolean =
    pair == currentPair(pair1) &&
            client.currentAdventScope() == marketScope &&
            (if (route == "advent") adventOpenCheck(advent)() && routeScope == marketScope
            else otherOpenCheck(marketOpen)() && viewScope == marketScope)

private fun adventDatesFor(
    gameIds: List<String>,
    dto: MobileAdventDto?,
    advent: State<() -> Boolean>,
): Set<Any> {
    // Empty when advent is closed, "advent" is not in gameIds, dto is null, or openedDate returns
    // null.
    if (!adventOpenCheck(advent)() || "advent" !in gameIds) return emptySet()
    return dto?.let { actual -> setOfNotNull(actual.openedDate(actual.day)) } ?: emptySet()
}

private fun buildWinterWebView(
    marketBridge: WinterMarketBridge?,
    chefPilotBridge: ChefPilotBridge?,
    gameBridge: RewardGamePilotBridge?,
    publicPrizeBridge: PublicPrizeBridge?,
    publicPrizeTerms: Map<PublicPrizeGame, PublicPrizeTerms>,
    gameIds: List<String>,
    marketScope: AdventCouponScope?,
    adventScope: AdventCouponScope?,
    chefPilotPaid: Boolean,
    publicMatch3: Boolean,
    paidOven: Boolean,
    lastDay: Long?,
    preview: MobileAdventDto?,
    showMarket: Boolean,
    gameOpen: MutableState<Boolean>,
    androidScope: CoroutineScope,
    dto: Pair<List<String>, MobileAdventDto>,
    dto1: State<Pair<List<String>, MobileAdventDto>>,
    openDay: State<(AdventCouponScope, Long) -> Unit>,
    close: State<() -> Unit>,
    advent: State<() -> Boolean>,
    context: Context,
): WebView {
    return WebView(context).apply {
        setBackgroundColor(android.graphics.Color.rgb(16, 43, 36))
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content access stay off, and mixed content and popups are refused.
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        marketBridge?.let { installWinterMarketChannel(this, winterMarketHandler(it)) }
        webViewClient = WinterOfflineClient(
            assets = context.assets,
            isAllowed = { url -> gameOpen.value = winterGameIsOpen(url, gameIds) },
            onOpenDay = { day ->
                androidScope.launch {
                    dayOpenedJob(dto, day, dto1, openDay)
                }
            },
            isGameAllowed = { value -> dto == currentPair(dto1) && winterGameIsOpen(value, gameIds) },
            onClose = { closeAction(close)() },
            chefPilot = chefPilotBridge,
            gamePilot = gameBridge,
            marketBridge = marketBridge,
            publicPrizeBridge = publicPrizeBridge,
            publicOvenEnabled = publicPrizeTerms.containsKey(PublicPrizeGame.OVEN),
        )
        // The .invalid top-level domain never resolves on the network, so this page depends on the
        // client serving it from the assets it was given.
        loadUrl(
            Uri.parse("https://winter-preview.invalid/index.html").buildUpon()
                .appendQueryParameter("embedded", "1")
                .appendQueryParameter("games", gameIds.joinToString(","))
                .apply {
                    if (marketScope != null) appendQueryParameter("marketEnabled", "1")
                    publicPrizeBridge?.let {
                        appendQueryParameter(
                            "publicRewards",
                            publicPrizeTerms.keys.joinToString(",") { game -> game.key },
                        )
                        appendQueryParameter(
                            "publicRewardTerms",
                            buildJsonObject {
                                // The keys here are the same games listed in publicRewards.
                                publicPrizeTerms.forEach { (game, terms) -> put(game.key, terms.webJson()) }
                            }.toString(),
                        )
                    }
                    adventScope?.let { scope ->
                        appendQueryParameter("adventPrize", "1")
                        // Only a hash of the owner reaches the page, and the same owner always
                        // yields the same value. Masking with 0xff keeps negative bytes to two hex
                        // digits, so the value is always 24 characters (byte -1 gives "ff", not
                        // "ffffffff").
                        val digest = MessageDigest.getInstance("SHA-256")
                            .digest("advent-album:${scope.owner}".toByteArray(Charsets.UTF_8))
                        // First 12 bytes of the digest, hex-encoded.
                        appendQueryParameter(
                            "album",
                            digest.take(12).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) },
                        )
                    }
                    if (chefPilotBridge != null) appendQueryParameter("chefPilot", "1")
                    // Paid skill is advertised only when at least one bridge that can use it is
                    // present.
                    if (chefPilotPaid && (chefPilotBridge != null || gameBridge != null)) {
                        appendQueryParameter("paidSkill", "1")
                    }
                    gameBridge?.let {
                        if (pilotOpenCheck(advent)()) appendQueryParameter("gamePilot", "1")
                        if (publicMatch3) appendQueryParameter("publicMatch3", "1")
                        // Tickets are sent only inside paidOven, which needs a game bridge and
                        // "oven" in gameIds; a null lastDay omits them.
                        if (paidOven && "oven" in gameIds) {
                            appendQueryParameter("paidOven", "1")
                            lastDay?.let { value -> appendQueryParameter("tickets", value.toString()) }
                        }
                    }
                    preview?.let { actual ->
                        appendQueryParameter("start", actual.startsOn)
                            .appendQueryParameter("total", actual.total.toString())
                            .appendQueryParameter("activeDay", actual.day.toString())
                    }
                    // The shelf flag and the #market fragment need both showMarket and a market
                    // scope.
                    if (showMarket && marketScope != null) {
                        appendQueryParameter("marketShelf", "1")
                            .fragment("market")
                    }
                }
                .build()
                .toString(),
        )
    }
}

private fun releaseWinterWebView(
    chefPilotBridge: ChefPilotBridge?,
    gameBridge: RewardGamePilotBridge?,
    marketBridge: WinterMarketBridge?,
    publicPrizeBridge: PublicPrizeBridge?,
    web: WebView,
) {
    // Bridges are cleared and the market channel removed before destroy(), because a destroyed
    // WebView can no longer be used.
    chefPilotBridge?.clearRoute()
    gameBridge?.clearRoute()
    marketBridge?.clear()
    publicPrizeBridge?.clear()
    // The channel is removed only if one was installed, matching the null check at setup.
    if (marketBridge != null) removeWinterMarketChannel(web)
    web.stopLoading()
    web.destroy()
}

private fun useCouponIfOpen(
    coupon: AdventCoupon,
    client: Client,
    onUse: (AdventCoupon) -> Unit,
    advent: State<() -> Boolean>,
) {
    // A coupon that is not usable in the client's current scope is dropped without calling onUse.
    if (adventOpenCheck(advent)() && coupon.isUsable(client.currentAdventScope())) {
        onUse(coupon)
    }
}

private fun clearCoupon(coupon: MutableState<AdventCoupon?>) {
    resetCoupon(coupon, null)
}
