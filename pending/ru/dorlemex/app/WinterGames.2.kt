package ru.dorlemex.app

import android.content.SharedPreferences
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared with the root Column so the header and the WebView area sit on one continuous background.
 */
private val winterBackground = Color(0xFF102B24)

@Composable
fun winterGamesDialogContent(
    compactLayout: MutableState<Boolean>,
    sessionGames: List<String>,
    screenHeightDp: Float,
    mobileWinter: MobileAdventDto,
    pilotScope: AdventCouponScope?,
    rewardScope: AdventCouponScope?,
    missionEnabled: Boolean,
    concurrencyHeartbeatEnabled: Boolean,
    gameEnabled: Boolean,
    chefPilotReceiptScope: AdventCouponScope?,
    marketScope: AdventCouponScope?,
    publicPrize21StartDismissed: State<Boolean>,
    requestRegistrationId: State<String?>,
    requestDisplayName: State<String?>,
    fallbackMarketScope: AdventCouponScope?,
    prepaidTimeoutEnabled: State<Boolean>,
    totalRub: Long?,
    hasPendingBonusPurchaseReports: Boolean,
    onBonusPurchaseTap: () -> Unit,
    onMyBonusesTap: (() -> Unit)?,
    pendingBonusPurchaseSummary: WinterShelfSummary,
    requestPreferences: SharedPreferences?,
    client: Client,
    remainingMs: State<Long>,
    publicPrize6StartDismissed: State<Boolean>,
    marketBridgeRegistrationId: State<String?>,
    preloadedPublicPrizeWebViews: Map<PublicPrizeGame, WebView>,
    publicPrizeTerms: State<Map<PublicPrizeGame, PublicPrizeTerms>>,
    prizePoolClosedNotice: State<Boolean>,
    antiFraudGateStatus: State<String?>,
    selectedCoupon: MutableState<AdventCoupon?>,
    couponLoading: MutableState<Boolean>,
    couponUnavailable: MutableState<Boolean>,
    onCouponClaimed: (AdventCoupon) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(winterBackground)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The compact layout drops the whole header, so the WebView below gets the full height.
        if (!compactLayout.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (sessionGames.isEmpty()) {
                            Modifier.fillMaxHeight()
                        } else {
                            Modifier.heightIn(max = (screenHeightDp * 0.6f).dp)
                        }
                    )
                    .verticalScroll(rememberScrollState(), enabled = true)
                    .padding(start = 17.dp, top = 5.dp, end = 17.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The "market" entry is not counted as a game. For example, ["market", "a", "b"]
                // gives 2.
                val winterGameCount = sessionGames.count { it != "market" }
                WinterCollectionHero(
                    gameCount = winterGameCount,
                    totalRub = totalRub,
                    onBonusPurchaseTap = onBonusPurchaseTap,
                )
                if (onMyBonusesTap != null) {
                    WinterShelfEntry(
                        summary = pendingBonusPurchaseSummary,
                        onClick = onMyBonusesTap,
                    )
                }
                // Because of spacedBy, this adds a 10dp gap plus 1dp below the last header item.
                Spacer(modifier = Modifier.height(1.dp))
            }
        }
        if (sessionGames.isNotEmpty()) {
            // When any of these values changes, everything remembered below is dropped and
            // rebuilt. That includes the coroutine scope, the bridges and the WebView, and the old
            // WebView goes through onRelease.
            key(sessionGames, mobileWinter, pilotScope, rewardScope, missionEnabled, concurrencyHeartbeatEnabled, gameEnabled, chefPilotReceiptScope, marketScope) {
        // This scope is cancelled when the key block leaves composition, which stops bridge work
        // still running for the old session.
        val coroutineScope = rememberCoroutineScope()
        // Callbacks receive this pair so they can tell which session they belong to.
        val sessionKey = sessionGames to mobileWinter
        // Unkeyed remember is enough because the enclosing key already rebuilds this on every
        // relevant change.
        val attemptRequests = remember {
            // Attempt tracking exists only with a receipt scope and the heartbeat flag. Otherwise
            // both game bridges get null.
            if (chefPilotReceiptScope != null && concurrencyHeartbeatEnabled) {
                SkillAttemptRequests(
                    requester = chefPilotReceiptScope,
                    loadPhoneTag = { mask -> requestTagLookup(requestPreferences, mask) },
                    phoneTagMatchesDigits = { mask, digits ->
                        requestTagMatch(requestPreferences, mask, digits)
                    },
                )
            } else {
                null
            }
        }
        val chefPilotBridge = remember {
            // Without a pilot scope no pilot bridge is created, and the WebView is built without
            // it.
            pilotScope?.let { scope ->
                ChefPilotBridge(
                    pilotScope = scope,
                    api = client.api,
                    scope = coroutineScope,
                    attemptRequests = attemptRequests,
                    onDebit = { generation -> chefPilotOnTotal(scope, remainingMs, generation) },
                    onPilotPlayed = winterPilotCallback(
                        sessionKey,
                        scope,
                        prepaidTimeoutEnabled,
                        publicPrize21StartDismissed,
                        client,
                        publicPrize6StartDismissed,
                    ),
                )
            }
        }
        val rewardGameBridge = remember {
            rewardScope?.let { reward ->
                RewardGamePilotBridge(
                    pilotScope = reward,
                    api = client.api,
                    scope = coroutineScope,
                    missionEnabled = missionEnabled,
                    gameEnabled = gameEnabled,
                    attemptRequests = attemptRequests,
                    preferences = requestPreferences!!,
                    onDebit = { generation -> rewardGameOnTotal(reward, remainingMs, generation) },
                    onPilotPlayed = { pilot ->
                        rewardGamePilotPlayed(
                            sessionKey,
                            reward,
                            prepaidTimeoutEnabled,
                            marketBridgeRegistrationId,
                            publicPrize21StartDismissed,
                            client,
                            publicPrize6StartDismissed,
                            pilot,
                        )
                    },
                )
            }
        }
        // Only preloaded WebViews whose game key is among this session's games are kept. Both
        // inputs are fixed for the lifetime of the enclosing key block.
        val activePublicPrizePreloads = remember(chefPilotReceiptScope) {
            preloadedPublicPrizeWebViews.filterKeys { game ->
                game.key in sessionGames
            }
        }
        val publicPrizeBridge = remember(chefPilotReceiptScope) {
            // The bridge needs both a receipt scope and at least one matching preloaded WebView.
            // If either is missing, public prize games get no bridge.
            if (chefPilotReceiptScope == null || activePublicPrizePreloads.isEmpty()) {
                null
            } else {
                PublicPrizeBridge(
                    pilotScope = chefPilotReceiptScope,
                    playApi = client.api::publicPrizePlay,
                    clearSessionAfterPlay = client.api::clearWinterBonusSession,
                    scope = coroutineScope,
                    preloadedWebViews = activePublicPrizePreloads,
                    onPilotPlayed = { game ->
                        publicPrizePilotPlayed(
                            sessionKey,
                            chefPilotReceiptScope,
                            publicPrize21StartDismissed,
                            client,
                            publicPrize6StartDismissed,
                            game,
                        )
                    },
                    onStartGate = { game -> publicPrizePrizePoolGate(publicPrizeTerms, game) },
                    onStartGateFailed = {
                        showWinterPrizePoolClosed(chefPilotReceiptScope, prizePoolClosedNotice)
                    },
                )
            }
        }
        // The explicit market scope wins over the fallback. With neither there is no market
        // bridge.
        val winterMarketBridge = remember {
            (marketScope ?: fallbackMarketScope)?.let { market ->
                WinterMarketBridge(
                    pointOfSaleId = market.pointOfSaleId,
                    api = client.api,
                    scope = coroutineScope,
                    loadMarketFilter = { offer ->
                        winterMarketLoadFilter(
                            sessionKey,
                            client,
                            market,
                            fallbackMarketScope,
                            marketScope,
                            publicPrize21StartDismissed,
                            publicPrize6StartDismissed,
                            antiFraudGateStatus,
                            offer,
                        )
                    },
                    onMarketClosed = {
                        winterMarketOnClosed(
                            sessionGames,
                            mobileWinter,
                            publicPrize6StartDismissed,
                        )
                    },
                )
            }
        }
        // weight(1f) gives the WebView whatever height is left after the header and the coupon
        // panel.
        AndroidView(
            factory = { context ->
                buildWinterWebView(
                    context = context,
                    winterMarketBridge = winterMarketBridge,
                    chefPilotBridge = chefPilotBridge,
                    rewardGamePilotBridge = rewardGameBridge,
                    publicPrizeBridge = publicPrizeBridge,
                    preloadedPublicPrizeWebViews = activePublicPrizePreloads,
                    sessionGames = sessionGames,
                    marketScope = marketScope,
                    fallbackMarketScope = fallbackMarketScope,
                    concurrencyHeartbeatEnabled = concurrencyHeartbeatEnabled,
                    gameEnabled = gameEnabled,
                    missionEnabled = missionEnabled,
                    totalRub = totalRub,
                    mobileWinter = mobileWinter,
                    hasPendingBonusPurchaseReports = hasPendingBonusPurchaseReports,
                    compactLayout = compactLayout,
                    coroutineScope = coroutineScope,
                    sessionKey = sessionKey,
                    publicPrize21StartDismissed = publicPrize21StartDismissed,
                    requestRegistrationId = requestRegistrationId,
                    requestDisplayName = requestDisplayName,
                    prepaidTimeoutEnabled = prepaidTimeoutEnabled,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .semantics(mergeDescendants = false) { winterSemanticsBlock() },
            onReset = null,
            onRelease = { webView ->
                releaseWinterWebView(chefPilotBridge, rewardGameBridge, winterMarketBridge, publicPrizeBridge, webView)
            },
        )
            }
        }
        // The coupon is read once so the null check and the uses below see the same value.
        val coupon = selectedCoupon.value
        // The panel shows while loading, when the coupon is unavailable, or when one is selected.
        // These states are independent, so their lines can stack.
        if (coupon != null || couponLoading.value || couponUnavailable.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1D4939))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (couponLoading.value) {
                    Text("Получаем купон…", color = Color.White)
                }
                if (couponUnavailable.value) {
                    Text("Купон сейчас недоступен. Откройте окошко ещё раз.", color = Color.White)
                }
                if (coupon != null) {
                    Text(text = coupon.title, color = Color.White, fontWeight = FontWeight.Bold)
                    // A zero or negative minimum shows no minimum-order line.
                    if (coupon.minimumOtherItemsRub.signum() > 0) {
                        Text(
                            text = "От ${getRub(coupon.minimumOtherItemsRub)} за другие блюда, без доставки",
                            color = Color.White,
                        )
                    }
                    // The expiry is converted to Moscow time to match the "МСК" suffix. The
                    // Russian locale gives Russian month names with a 24-hour clock.
                    Text(
                        text = "Действует до ${
                            DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))
                                .withZone(ZoneId.of("Europe/Moscow"))
                                .format(coupon.expiresAt)
                        } МСК",
                        color = Color.White,
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Claim and dismiss act on the coupon captured in this composition.
                        TextButton(onClick = { claimCoupon(coupon, client, onCouponClaimed, publicPrize6StartDismissed) }) {}
                        TextButton(onClick = { dismissCoupon(selectedCoupon) }) {}
                    }
                }
            }
        }
    }
}
