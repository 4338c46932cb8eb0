/*
 * Relays prize-game start and finish requests from a WebView page to suspend server calls, then
 * posts verified answers back into the page with evaluateJavascript. handle accepts at most one
 * request at a time. It checks that the game is offered and its route is open, then runs the
 * request in a lazily started coroutine on the work scope. generation, task, inFlightGame, run and
 * submittedProof are shared by handle, its coroutine and clear. A Start must succeed and record a
 * run before a matching Finish is accepted, and clear or a route change bumps generation so late
 * results from older jobs are dropped.
 */
package ru.dorlemex.app

import android.webkit.WebView

import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PublicPrizeBridge(
    private val scope: AdventCouponScope,
    private val start: suspend (PublicPrizeGame, String) -> PublicPrizeBoard,
    private val finish: suspend (
        PublicPrizeGame,
        String,
        String,
        JsonObject
    ) -> PublicPrizeResult,
    private val work: CoroutineScope,
    private val offered: Map<PublicPrizeGame, PublicPrizeTerms?>,
    private val active: (PublicPrizeGame) -> Boolean,
    private val startOffered: (PublicPrizeGame) -> PublicPrizeTerms?,
    private val onAward: () -> Unit,
) {
    // Bumped by clear() so that jobs started earlier no longer touch the bridge state.
    private var generation = 0L
    /**
     * While non-null, a request is in progress and handle ignores new actions.
     */
    private var task: Job? = null
    private var inFlightGame: PublicPrizeGame? = null
    /**
     * The run opened by the last successful Start; a Finish is accepted only if its game and runId
     * match this.
     */
    private var run: Run? = null
    /**
     * Proof sent with the pending Finish, kept after temporary failures so that only the same
     * proof can be resent for this run.
     */
    private var submittedProof: JsonObject? = null

    fun clear() {
        generation += 1
        task?.cancel()
        task = null
        inFlightGame = null
        run = null
        submittedProof = null
    }

    fun observeRoute(url: String?, reload: Boolean) {
        // Nothing to check when no request is in flight and no run exists.
        val game = inFlightGame ?: run?.game ?: return
        if (reload || !winterGameIsOpen(url, setOf(game.key))) {
            clear()
        }
    }

    fun handle(web: WebView, action: PublicPrizeAction) {
        val game = action.game
        val terms = offered[game]
            ?: return
        // Drops actions while another request is running or when the page is not on this game's
        // route.
        if (task != null || !routeMatches(game, web)) return
        val expectedRun = run
        when (action) {
            is PublicPrizeAction.Start -> {
                // Start is refused when the terms now offered differ from the map entry: "retry"
                // if a run for this game is already open, otherwise "unavailable".
                if (startOffered(game) != terms) {
                    reply(web, game, status = if (expectedRun?.game == game) "retry" else "unavailable")
                    return
                }
            }

            is PublicPrizeAction.Finish -> {
                if (expectedRun == null || expectedRun.game != game || expectedRun.runId != action.runId) return
                val proof = submittedProof
                // Once a proof has been sent for this run, only the identical proof may be resent.
                if (proof != null && proof != action.proof) return
            }
        }
        val requestGeneration = generation
        inFlightGame = game
        if (action is PublicPrizeAction.Finish) {
            submittedProof = action.proof
        }
        // LAZY start assigns task before the body runs, so the finally block's task = null cannot
        // run ahead of the assignment and leave a finished job blocking all later actions.
        task = work.launch(start = CoroutineStart.LAZY) {
            try {
                // Route or generation may have changed between handle and the start of the
                // coroutine.
                if (!isCurrent(requestGeneration, game, web)) return@launch
                when (action) {
                    is PublicPrizeAction.Start -> {
                        if (startOffered(game) != terms) return@launch
                        val board = start(game, scope.pointOfSaleId)
                        if (!isCurrent(requestGeneration, game, web)) return@launch
                        // A null challenge means the board failed verification against the game,
                        // point of sale and terms.
                        val challenge = board.verifiedFor(game, scope.pointOfSaleId, terms)
                        if (challenge == null) {
                            reply(web, game, status = "unavailable")
                            return@launch
                        }
                        run = Run(game, board.runId, terms)
                        submittedProof = null
                        reply(web, game, terms = terms, challenge = challenge)
                    }

                    is PublicPrizeAction.Finish -> {
                        val result = finish(game, scope.pointOfSaleId, action.runId, action.proof)
                        if (!isCurrent(requestGeneration, game, web)) return@launch
                        // Cannot be null: a Finish reaches the coroutine only after handle checked
                        // expectedRun.
                        val expectedRun = expectedRun!!
                        // Verified against the terms saved at Start, not the ones offered now.
                        val verified = result.verifiedFor(expectedRun.terms, scope, Instant.now())
                        if (verified == null) {
                            reply(web, game, runId = action.runId, status = "retry")
                            return@launch
                        }
                        // A result that does not settle keeps the run open so the page can finish
                        // it again.
                        if (verified.settles) run = null
                        submittedProof = null
                        if (verified.status == "coupon-awarded" || verified.status == "item-awarded" ||
                            verified.status == "already-used"
                        ) onAward()
                        reply(
                            web,
                            game,
                            runId = action.runId,
                            status = verified.status,
                            itemId = verified.itemId,
                            terms = expectedRun.terms,
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from clear() ends the job instead of being
                // reported to the page as a failure.
                throw error
            } catch (error: Exception) {
                if (isCurrent(requestGeneration, game, web)) {
                    // For example, HttpFailure 503 or 429 replies "retry" and keeps the run and
                    // proof, while 404 replies "unavailable" and drops them.
                    val temporary = error is IOException ||
                        (error is HttpFailure &&
                            (error.status in 500..599 || error.status == 408 || error.status == 429))
                    if (!temporary) {
                        run = null
                        submittedProof = null
                    }
                    reply(
                        web,
                        game,
                        runId = (action as? PublicPrizeAction.Finish)?.runId,
                        status = if (temporary) "retry" else "unavailable",
                    )
                }
            } finally {
                // After clear(), a newer request may own task and inFlightGame, so an older job
                // must leave them alone.
                if (generation == requestGeneration) {
                    inFlightGame = null
                    task = null
                }
            }
        }
        task?.start()
    }

    private fun routeMatches(game: PublicPrizeGame, web: WebView): Boolean =
        active(game) && winterGameIsOpen(web.url, setOf(game.key))

    private fun isCurrent(requestGeneration: Long, game: PublicPrizeGame, web: WebView): Boolean =
        generation == requestGeneration && routeMatches(game, web)

    private fun reply(
        web: WebView,
        game: PublicPrizeGame,
        runId: String? = null,
        status: String? = null,
        itemId: Int? = null,
        terms: PublicPrizeTerms? = null,
        challenge: JsonObject? = null,
    ) {
        val payload = buildJsonObject {
            put("game", game.key)
            // The page tells a challenge from a result by this kind field.
            put("kind", if (challenge != null) "public-reward-challenge" else "public-reward-result")
            runId?.let { put("runId", it) }
            status?.let { put("status", it) }
            itemId?.let { put("itemId", it) }
            terms?.let { put("terms", it.webJson()) }
            challenge?.let { put("challenge", it) }
        }
        // The payload's JSON text is inserted as a JavaScript object literal, and the call runs
        // only if the page's hash still names this game and the reply function exists.
        web.evaluateJavascript(
            "if(location.hash==='#${game.key}'&&typeof window.flowfoodPublicRewardReply==='function')" +
                "window.flowfoodPublicRewardReply($payload);",
            null,
        )
    }

    /**
     * Binds a runId to the terms in force when the run started.
     */
    private data class Run(
        val game: PublicPrizeGame,
        val runId: String,
        val terms: PublicPrizeTerms,
    )
}
