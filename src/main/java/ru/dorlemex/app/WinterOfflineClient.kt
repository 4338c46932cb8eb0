/*
 * Serves a bundled web game to a WebView entirely from app assets and routes its custom action
 * links to native callbacks and bridges. Navigation and interception must agree:
 * shouldOverrideUrlLoading lets a page load only when localMime classifies it as HTML.
 * shouldInterceptRequest then answers that load, and every other request, from the "winter-games"
 * asset folder, or with an empty 403 or 404. Each history update is passed to the bridges and to
 * onIndexPage. Links with the winter-games-action scheme never load; their host picks the parser
 * whose non-null result goes to a bridge or callback.
 */
package ru.dorlemex.app

import android.content.res.AssetManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException

internal class WinterOfflineClient(
    private val packaged: AssetManager,
    private val onIndexPage: (String?) -> Unit,
    private val onAdventIndex: (Int) -> Unit,
    private val canDismissGame: (String?) -> Boolean,
    private val onClose: () -> Unit,
    private val chefBridge: ChefPilotBridge?,
    private val gameBridge: RewardGamePilotBridge?,
    private val marketBridge: WinterMarketBridge?,
    private val publicPrizeBridge: PublicPrizeBridge?,
    private val includesPublicHeat: Boolean,
) : WebViewClient() {
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // The chef bridge's route is cleared on any reload, or when winterGameIsOpen rejects the
        // new url for "chef". The other bridges receive the url and reload flag and handle them
        // themselves.
        if (isReload || !winterGameIsOpen(url, setOf("chef")))
            chefBridge?.clearRoute()
        gameBridge?.observeRoute(url, isReload)
        marketBridge?.observeRoute(url, isReload)
        publicPrizeBridge?.observeRoute(url, isReload)
        onIndexPage(url)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        if (request.url.scheme == "winter-games-action") {
            val location = request.url.toString()
            if (
                location == "winter-games-action://collection/close"
            ) {
                // Close runs only for a user-initiated main-frame GET that canDismissGame accepts
                // for the current page. Otherwise the link is still consumed, because the block
                // returns true below.
                if (
                    request.isForMainFrame &&
                    request.hasGesture() &&
                    request.method == "GET" &&
                    canDismissGame(view.url)
                ) {
                    onClose()
                }
            } else if (request.url.host == "chef") {
                chefPilotAction(
                    url = location,
                    currentUrl = view.url,
                    isMainFrame = request.isForMainFrame,
                    method = request.method,
                )?.let { action -> chefBridge?.handle(view, action) }
            } else if (request.url.host == "public") {
                publicPrizeAction(
                    url = location,
                    currentUrl = view.url,
                    isMainFrame = request.isForMainFrame,
                    method = request.method,
                )?.let { action -> publicPrizeBridge?.handle(view, action) }
            } else if (request.url.host == "pilot") {
                rewardGamePilotAction(
                    url = location,
                    currentUrl = view.url,
                    isMainFrame = request.isForMainFrame,
                    method = request.method,
                )?.let { action -> gameBridge?.handle(view, action) }
            } else {
                // Any other host is read as an advent link, and only a non-null index reaches
                // onAdventIndex.
                adventIntentIndex(
                    url = location,
                    sourceUrl = view.url,
                    isMainFrame = request.isForMainFrame,
                    method = request.method,
                )?.let(onAdventIndex)
            }
            // Every action URL is consumed, so the WebView never tries to load the custom scheme
            // itself.
            return true
        }
        if (!request.isForMainFrame && request.url.toString() == "about:blank") return false
        // These two pages are refused as top-level documents. shouldInterceptRequest likewise
        // enables the market and heat flags only for subframe requests.
        if (
            request.isForMainFrame &&
            (
                request.url.encodedPath == "/games/market.html" ||
                    request.url.encodedPath == "/games/oven-heat.html"
                )
        ) return true
        // Navigation is cancelled unless localMime reports HTML, so a null or non-HTML result
        // keeps the WebView on its current page.
        return localMime(request.url, marketBridge != null, includesPublicHeat) != "text/html"
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse {
        val url = request.url
        val mime = localMime(
            uri = url,
            includesMarket = marketBridge != null && !request.isForMainFrame,
            includesHeat = includesPublicHeat && !request.isForMainFrame,
        )
        // A request that localMime rejects, or that uses any method other than GET, gets an empty
        // 403 and never touches the assets.
        if (mime == null || request.method != "GET") {
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }

        // The host is ignored and the still-encoded path is appended to the asset folder. For
        // example, "/games/index.html" opens "winter-games/games/index.html".
        val stream = try {
            packaged.open(
                "winter-games${url.encodedPath}",
                AssetManager.ACCESS_STREAMING,
            )
        } catch (_: FileNotFoundException) {
            // A path that passes localMime but has no asset behind it gets an empty 404.
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
        // A charset is declared only for HTML and JavaScript. no-store keeps each load coming from
        // assets, and nosniff makes the WebView trust the MIME type from localMime.
        return WebResourceResponse(
            /* mimeType = */ mime,
            /* encoding = */
            "UTF-8".takeIf { mime == "text/html" || mime == "application/javascript" },
            /* statusCode = */ 200,
            /* reasonPhrase = */ "OK",
            /* responseHeaders = */ mapOf(
                "Cache-Control" to "no-store",
                "X-Content-Type-Options" to "nosniff",
            ),
            /* data = */ stream,
        )
    }
}
