/*
 * Relays market and advent requests from a WebView page to the api and sends each answer back
 * through a page callback as JSON. handle parses a request and drops it unless its game scope is
 * current, its route is authorized and its id is not already running. It then starts one coroutine
 * per id, and that coroutine checks authorization again before the call and before the reply.
 * observeRoute calls clear on reload or when the route changes. clear bumps generation and cancels
 * every running job, so finishing jobs cannot alter the newer map.
 */
package ru.dorlemex.app

import android.webkit.WebView

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class WinterMarketBridge(
    private val point: String,
    private val api: Api,
    private val work: CoroutineScope,
    private val scopeIsCurrent: (String) -> Boolean,
    private val unlockedDays: () -> Set<String>,
) {
    /**
     * Counts clears; a job compares the value it started with against this to tell whether its
     * inFlight entry still belongs to it.
     */
    private var generation = 0L
    private var route: String? = null
    /**
     * Running jobs keyed by request id; a duplicate id is ignored while its first job is still
     * present.
     */
    private val inFlight = mutableMapOf<String, Job>()

    fun handle(view: WebView, raw: String, sourceOrigin: String, isMainFrame: Boolean) {
        val request = WinterMarketRequest.parse(raw) ?: return
        if (!(scopeIsCurrent(request.game) &&
                marketRouteIsAuthorized(sourceOrigin, isMainFrame, view.url, request, unlockedDays())) ||
            request.id in inFlight
        ) return
        // With eight jobs pending, a ninth request gets MARKET_UNAVAILABLE at once instead of
        // being dropped silently.
        if (inFlight.size >= 8) {
            reply(view, request.id, null, "MARKET_UNAVAILABLE")
            return
        }
        val startedIn = generation
        // LAZY start puts the job in inFlight before its body can run, so its finally cannot
        // remove the id before it is added.
        val job = work.launch(start = CoroutineStart.LAZY) {
            try {
                // Scope or route may have changed between handle and the moment this coroutine is
                // dispatched.
                if (!(scopeIsCurrent(request.game) &&
                        marketRouteIsAuthorized(sourceOrigin, isMainFrame, view.url, request, unlockedDays()))
                ) return@launch
                val data = (if (request.action == "status") {
                    codec.encodeToJsonElement(
                        WinterMarketState.serializer(),
                        api.winterMarket(point).safeForWeb(),
                    )
                } else {
                    val mutation = if (request.action == "claim")
                        api.openAdventWindow(point, requireNotNull(request.day))
                    else
                        api.mutateWinterMarket(point, request)
                    // The IllegalArgumentException this throws is caught below; it is neither
                    // HttpFailure nor IOException, so it becomes MARKET_UNAVAILABLE.
                    require(mutation.isValidFor(request.action)) { "Invalid prize or market response" }
                    codec.encodeToJsonElement(WinterMarketMutation.serializer(), mutation)
                }) as JsonObject
                // Checked once more after the network call, so a page that navigated away gets no
                // reply.
                if (scopeIsCurrent(request.game) &&
                    marketRouteIsAuthorized(sourceOrigin, isMainFrame, view.url, request, unlockedDays())
                ) reply(view, request.id, data, null)
            } catch (error: CancellationException) {
                // Rethrown so a cancel from clear ends the job quietly instead of sending an
                // error.
                throw error
            } catch (error: Exception) {
                if (scopeIsCurrent(request.game) &&
                    marketRouteIsAuthorized(sourceOrigin, isMainFrame, view.url, request, unlockedDays())
                ) {
                    val failure = error as? HttpFailure
                    // A known server error code wins; otherwise claims are mapped by HTTP status.
                    val code = failure?.code?.takeIf { it in marketErrors }
                        ?: if (request.action == "claim") {
                            when (failure?.status) {
                                401 -> "AUTH_REQUIRED"
                                403, 404, 409 -> "DAY_UNAVAILABLE"
                                422 -> "ADVENT_REQUEST_REJECTED"
                                429 -> "RATE_LIMITED"
                                else -> if (error is IOException) "NETWORK_UNAVAILABLE" else "MARKET_UNAVAILABLE"
                            }
                        } else {
                            "MARKET_UNAVAILABLE"
                        }
                    reply(view, request.id, null, code)
                }
            } finally {
                // After clear() the map belongs to a newer generation and must not be touched.
                if (startedIn == generation) inFlight.remove(request.id)
            }
        }
        inFlight[request.id] = job
        job.start()
    }

    fun observeRoute(url: String?, isReload: Boolean) {
        // Yields "market" if the url opens the market, otherwise "advent" if it opens the advent,
        // otherwise null.
        val next = listOf("market", "advent").firstOrNull { url.winterGameIsOpen(setOf(it)) }
        if (isReload || route != next) clear()
        route = next
    }

    fun clear() {
        // Bumped before cancelling, so cancelled jobs see a mismatch in their finally and leave
        // the map alone.
        generation++
        val jobs = inFlight.values.toList()
        inFlight.clear()
        for (job in jobs) job.cancel()
    }

    private fun reply(view: WebView, id: String, data: JsonObject?, error: String?) {
        val message = buildJsonObject {
            put("id", id)
            put("ok", error == null)
            data?.let { put("data", it) }
            error?.let { put("error", it) }
        }
        view.evaluateJavascript(
            "window.__winterMarketReply && window.__winterMarketReply(${
                message.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
            });",
            null,
        )
    }
}
