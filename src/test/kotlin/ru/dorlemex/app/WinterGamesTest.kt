package ru.dorlemex.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.math.BigDecimal
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The winter hub from Home: a reward game through its bridge, its coupon on the prize shelf, a refused start. */
@RunWith(RobolectricTestRunner::class)
class WinterGamesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun rewardGameCouponReachesTheShelfAndTheClient() {
        val client = openHubSignedIn()
        idleUntil { webView() != null }
        val web = webView()!!
        // The page the hub loads carries the stand-in's lease.
        assertTrue(web.url!!, web.url!!.contains("games=advent%2Coven%2Cchef%2Cdelivery%2Cexpedition%2Cmatch3"))

        // The delivery page starts and finishes its run as a page would: a hash, then the action links.
        // The test clock holds still meanwhile: run ahead while the stand-in answers, it would let the
        // one-minute lease lapse and close the hub, as no real minute passes.
        compose.mainClock.autoAdvance = false
        val challenge = pageLink("winter-games-action://pilot/start/delivery", "game-pilot-challenge")
        val runId = Regex("\"runId\":\"([0-9a-f-]{36})\"").find(challenge)!!.groupValues[1]
        val proof = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"path\":[20,15,10,5,0,1,2,3,4]}".toByteArray())
        pageLink("winter-games-action://pilot/finish/delivery/$runId/$proof", "\"status\":\"awarded\"")

        // With no tickets left the stand-in refuses the next start (409 NO_TICKETS); the page hears "no-tickets".
        runBlocking { repeat(2) { client.api.startGamePilot(RewardGamePilot.EXPEDITION, client.pointId!!, null, false) } }
        pageLink("winter-games-action://pilot/start/delivery", "\"status\":\"no-tickets\"")

        compose.mainClock.autoAdvance = true
        // The won coupon stands on the prize shelf; applying it makes it the client's advent coupon.
        compose.onNodeWithText("Полка призов").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Купоны · 1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Купоны · 1", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Скидка 100 ₽").performScrollTo()
        compose.onNodeWithText("Использовать купон").performScrollTo().performClick()
        idleUntil { client.adventCoupon != null }
        assertTrue(client.adventCoupon!!.code.startsWith("GAMEQ-"))
        compose.onNodeWithText("Выбран для корзины").assertExists()

        // The cart's quote takes the coupon as its promo code: the stand-in's answer takes its 100 ₽ off.
        compose.runOnUiThread {
            listOf("margherita", "pepperoni").forEach { client.quickAddItem(client.itemsById.getValue(it)) }
            client.showsCart = true
        }
        idleUntil { compose.onAllNodes(hasText("Промокод ${client.adventCoupon!!.code}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("−" + BigDecimal(100).rub).assertExists()
    }

    /** The market's window is a lease of one poll run: a hub back from the background shows no market until a new check. */
    @Test
    fun theMarketWindowClosesInTheBackgroundAndReopensOnANewCheck() {
        val client = openHubSignedIn()
        idleUntil { webView()?.url?.contains("marketEnabled=1") == true }
        compose.runOnUiThread { client.isAppForeground = false }
        idleUntil { webView() == null }
        // Held clock: the first hub back in the foreground is composed before the market's new check can answer.
        compose.mainClock.autoAdvance = false
        compose.runOnUiThread { client.isAppForeground = true }
        idleUntil { compose.mainClock.advanceTimeByFrame(); webView() != null }
        assertFalse(webView()!!.url!!, webView()!!.url!!.contains("marketEnabled"))
        compose.mainClock.autoAdvance = true
        idleUntil { webView()?.url?.contains("marketEnabled=1") == true }
    }

    /** Signs in a seeded account once the menu is there and taps the hub's entry on Home. */
    private fun openHubSignedIn(): Client {
        val client = compose.activity.client
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Меню")).fetchSemanticsNodes(); client.sections.isNotEmpty() }
        runBlocking { client.login("login", client.api.device("phoneNumber" to "+79990000001", "pin" to "1234")) }
        // Robolectric's default network has no INTERNET capability; the stand-in on 127.0.0.1 is reachable.
        client.isOnline = true
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Северная коллекция")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Северная коллекция").performClick()
        return client
    }

    /** The delivery page's link, sent to the hub's current WebView (the hub makes a new one when its lease is renewed). */
    private fun pageLink(url: String, expected: String): String {
        val web = webView()!!
        if (!web.url!!.endsWith("#delivery")) web.loadUrl(web.url!!.substringBefore('#') + "#delivery")
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request))
        idleUntil { shadowOf(web).lastEvaluatedJavascript?.contains(expected) == true }
        return shadowOf(web).lastEvaluatedJavascript
    }

    /** Waits with the main looper running: reading the semantics tree first lets the app's posted work run. */
    private fun idleUntil(condition: () -> Boolean) =
        compose.waitUntil(30_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() && condition() }

    private fun webView(): WebView? = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::find)

    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
