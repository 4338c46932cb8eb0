/*
 * Connects the chef-pilot page in a WebView to the server API. handle checks the route and local
 * state, then launches one coroutine per request on the work scope. Start fetches a challenge and
 * replies with its run id, move limit, angles and optional ticket balance. Finish submits moves
 * for the active challenge and reports a status. A token object in inFlightRequest allows one
 * request at a time and lets every later step drop its work once clearRoute or a newer request has
 * replaced the token.
 */
package ru.dorlemex.app

import android.webkit.WebView
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * When skillRequests is null, no skill receipt is prepared, ticket balances are never forwarded,
 * and a failed Start is never reported as "retry".
 */
internal class ChefPilotBridge(
        private val scope: AdventCouponScope,
        private val api: Api,
        private val work: CoroutineScope,
        private val skillRequests: SkillAttemptRequests?,
        private val onTicketBalance: (Long) -> Unit,
        private val scopeIsCurrent: () -> Boolean,
) {
    // Token of the running request; a coroutine whose token no longer matches is stale.
    private var inFlightRequest: Any? = null
    /**
     * Kept so clearRoute can cancel the running coroutine.
     */
    private var pendingTask: Job? = null
    /**
     * Set only by a successful Start, and required by Finish.
     */
    private var activeChallenge: ChefPilotChallengeDto? = null
    /**
     * Moves from the first Finish of a run, so a retry is accepted only if it carries the same
     * list.
     */
    private var submittedMoves: List<Int>? = null

    /**
     * Dropping the token makes every later identity check fail, and the coroutine's finally block
     * leaves the fields untouched.
     */
    fun clearRoute() {
        inFlightRequest = null
        pendingTask?.cancel()
        pendingTask = null
        activeChallenge = null
        submittedMoves = null
    }

    /**
     * Needs both the caller's scope check and winterGameIsOpen for the page URL with the "chef"
     * key.
     */
    private fun isActive(webView: WebView): Boolean =
            scopeIsCurrent() && winterGameIsOpen(webView.url, setOf("chef"))

    fun handle(webView: WebView, action: ChefPilotAction) {
        // A second action is ignored while a request runs, rather than queued.
        if (inFlightRequest != null || !isActive(webView)) return

        when (action) {
            ChefPilotAction.Start -> {
                activeChallenge = null
                submittedMoves = null
            }
            is ChefPilotAction.Finish -> {
                val challenge = activeChallenge ?: return
                // Example: with moveLimit 10, a Finish carrying 11 moves, or a different runId, is
                // dropped.
                if (challenge.runId != action.runId || action.moves.size > challenge.moveLimit) return
                val previous = submittedMoves
                // Example: after [1, 2] was sent, a retry with [1, 3] is ignored until the run is
                // cleared.
                if (previous != null && previous != action.moves) return
                submittedMoves = action.moves
            }
        }

        // A fresh object whose identity is compared with ===, so two requests never share a token.
        val request = Any()
        inFlightRequest = request
        pendingTask =
                work.launch {
                    try {
                        // The coroutine may start after clearRoute or a page change, so the token
                        // and route are checked again.
                        if (inFlightRequest !== request || !isActive(webView)) return@launch
                        when (action) {
                            ChefPilotAction.Start -> {
                                val skillReceipt = skillRequests?.prepare("chef")
                                // With skill requests enabled, a missing receipt ends the attempt
                                // as "expired" without calling the API.
                                if (skillRequests != null && skillReceipt == null) {
                                    reportResult(action, request, webView, "expired")
                                    return@launch
                                }
                                val challenge = api.startChefPilot(scope.pointOfSaleId, skillReceipt)
                                // Checked again after the suspending call, because the route may
                                // have changed while it ran.
                                if (inFlightRequest !== request || !isActive(webView)) return@launch
                                if (!challenge.isValid(scope.pointOfSaleId)) {
                                    reportResult(action, request, webView, "unavailable")
                                    return@launch
                                }
                                activeChallenge = challenge
                                val ticketBalance =
                                        challenge.ticketBalance?.takeIf {
                                            skillRequests != null && it >= 0
                                        }
                                ticketBalance?.let(onTicketBalance)
                                reply(request, webView, buildJsonObject {
                                    put("kind", "chef-pilot-challenge")
                                    putJsonObject("challenge") {
                                        put("runId", challenge.runId)
                                        put("moveLimit", challenge.moveLimit)
                                        ticketBalance?.let { put("ticketBalance", it) }
                                        putJsonArray("angles") { challenge.angles.forEach { add(it) } }
                                    }
                                }.toString())
                            }
                            is ChefPilotAction.Finish -> {
                                api.finishChefPilot(scope, action.runId, action.moves)
                                if (inFlightRequest !== request || !isActive(webView)) return@launch
                                // Cleared after the award, so the next Finish needs a new Start.
                                activeChallenge = null
                                submittedMoves = null
                                reportResult(action, request, webView, "awarded")
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so a cancel from clearRoute is not reported to the page as a
                        // failure.
                        throw error
                    } catch (error: Exception) {
                        // Errors from a stale request are swallowed, with no reply sent.
                        if (inFlightRequest === request && isActive(webView)) {
                            if (skillRequests != null && action is ChefPilotAction.Start) {
                                // Only a 409 is checked, by its message text before the first
                                // colon. Example: "NO_TICKETS: none left" gives "NO_TICKETS". A
                                // message with no colon is compared whole.
                                when (
                                        (error as? HttpFailure)
                                                ?.takeIf { it.status == 409 }
                                                ?.message
                                                ?.substringBefore(':')
                                ) {
                                    "NO_TICKETS" -> {
                                        onTicketBalance(0)
                                        reportResult(action, request, webView, "no-tickets")
                                        return@launch
                                    }
                                    "ATTEMPT_EXPIRED" -> {
                                        reportResult(action, request, webView, "expired")
                                        return@launch
                                    }
                                }
                            }
                            val canRetry =
                                    action is ChefPilotAction.Finish || skillRequests != null
                            // Example: a 503 or an IOException on Finish gives "retry", while a
                            // 404, or any error other than IO or HTTP, gives "unavailable".
                            val temporary =
                                    when (error) {
                                        is IOException -> canRetry
                                        is HttpFailure ->
                                                canRetry && (error.status in 500..599 ||
                                                        error.status == 408 || error.status == 429)
                                        else -> false
                                    }
                            // A temporary failure keeps the challenge and moves, so the page can
                            // resend the same Finish.
                            if (!temporary) {
                                activeChallenge = null
                                submittedMoves = null
                            }
                            reportResult(action, request, webView, if (temporary) "retry" else "unavailable")
                        }
                    } finally {
                        // A newer request owns these fields once the token has changed, so they
                        // are left alone.
                        if (inFlightRequest === request) {
                            inFlightRequest = null
                            pendingTask = null
                        }
                    }
                }
    }

    private fun CoroutineScope.reply(request: Any, webView: WebView, payload: String) {
        // Throws if the coroutine was cancelled, so no reply follows a cancel.
        coroutineContext.ensureActive()
        // The script calls the page function only when the hash is #chef and the function exists.
        if (inFlightRequest === request && isActive(webView)) webView.evaluateJavascript(
                "if(location.hash==='#chef'&&typeof window.flowfoodChefPilotReply==='function')window.flowfoodChefPilotReply($payload);",
                null,
        )
    }

    /**
     * Only a Finish result carries the runId, so the page can match the result to its run.
     */
    private fun CoroutineScope.reportResult(
            action: ChefPilotAction,
            request: Any,
            webView: WebView,
            status: String,
    ) = reply(request, webView, buildJsonObject {
        put("kind", "chef-pilot-result")
        put("status", status)
        (action as? ChefPilotAction.Finish)?.let { put("runId", it.runId) }
    }.toString())
}
