/*
 * Turns start and finish actions from a game page in a WebView into server calls, then posts a
 * JSON reply back into that page. handle() runs at most one action at a time. A fresh token is
 * stored in `request`, and the launched coroutine checks that token, and that the page still shows
 * the game, before every step that changes state or replies. clearRoute() or a newer action
 * therefore silently drops a stale result. Paid oven attempt ids are stored in SharedPreferences
 * under a key built from owner, point of sale and Moscow date, so an interrupted start can be
 * resumed with the same id. The stored id is removed after a finish or after certain 409 refusals.
 */
package ru.dorlemex.app

import android.content.SharedPreferences
import android.webkit.WebView
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * onTicketBalance receives ticket balances the server reports, plus 0 on a no-tickets refusal.
 * scopeIsCurrent is one of the two conditions an action must pass before it is handled.
 */
internal class RewardGamePilotBridge(
    private val scope: AdventCouponScope,
    private val api: Api,
    private val work: CoroutineScope,
    private val paidOven: Boolean,
    private val publicMatch3: Boolean,
    private val skillRequests: SkillAttemptRequests?,
    private val attempts: SharedPreferences,
    private val onTicketBalance: (Long) -> Unit,
    private val scopeIsCurrent: (RewardGamePilot) -> Boolean,
) {
    /**
     * Token of the action in flight, compared by identity. While it is non-null, handle() ignores
     * new actions. A coroutine whose token no longer matches stops without replying.
     */
    private var request: Any? = null
    private var task: Job? = null
    /**
     * Set only from a start challenge that yielded web data. A Finish must carry this same value
     * to be accepted.
     */
    private var runId: String? = null
    private var activeGame: RewardGamePilot? = null
    /**
     * The first proof accepted for the current run. A Finish with an equal proof is sent again; a
     * different one is dropped.
     */
    private var submittedProof: JsonObject? = null
    // Ключ платной попытки печи, открытой для текущего runId.
    private var paidOvenKeyForRun: String? = null

    /**
     * Nulling the token makes every isCurrent check in a running coroutine fail, even before the
     * cancellation takes effect.
     */
    fun clearRoute() {
        request = null
        task?.cancel()
        task = null
        activeGame = null
        runId = null
        submittedProof = null
    }

    /**
     * A reload always resets. Otherwise the route is reset only when a game is active and the URL
     * check for that game's key fails.
     */
    fun observeRoute(url: String?, isReload: Boolean) {
        val active = activeGame
        if (isReload || (active != null && !url.winterGameIsOpen(setOf(active.key)))) {
            clearRoute()
        }
    }

    fun handle(view: WebView, action: RewardGamePilotAction) {
        val game = action.game
        // Busy, or the page is not on this game: the action is dropped with no reply.
        if (request != null || !routeIsCurrent(game, view)) return
        when (action) {
            is RewardGamePilotAction.Start -> {
                clearRoute()
                activeGame = game
            }

            is RewardGamePilotAction.Finish -> {
                // Only the game that was started, with its current runId, may finish; anything
                // else is dropped silently.
                if (activeGame != game || runId != action.runId) return
                // Повтор того же proof допустим, другой proof для того же runId игнорируется.
                if (submittedProof?.let { saved -> saved != action.proof } == true) return
                submittedProof = action.proof
            }
        }

        val started = Any()
        request = started
        task = work.launch {
            var paidKey: String? = null
            try {
                // Ищем сохранённую платную попытку за сегодня и три предыдущих дня по московскому времени.
                val today = LocalDate.now(ZoneId.of("Europe/Moscow"))
                // The keys run newest first: offset 0 is today, so a newly created attempt is
                // always stored under today's date. Any game other than the paid oven gets no
                // keys.
                val paidAttempts = if (game == RewardGamePilot.OVEN && paidOven) {
                    (0L..3L).map { offset ->
                        "winter-oven-attempt/${scope.owner}/${scope.pointOfSaleId}/${today.minusDays(offset)}"
                    }
                } else {
                    emptyList()
                }
                // Takes the newest day whose stored value matches chefRunIdPattern. Values that
                // don't match are ignored but not removed.
                val existingPaidAttempt = paidAttempts.asSequence()
                    .mapNotNull { key ->
                        attempts.getString(key, null)?.takeIf(chefRunIdPattern::matches)?.let { key to it }
                    }
                    .firstOrNull()
                val existingAttemptId: String?
                val skillAttemptId: String?
                if (!isCurrent(started, game, view)) return@launch
                when (action) {
                    is RewardGamePilotAction.Start -> {
                        // A recovery request with nothing saved is answered without a network
                        // call.
                        if (action.recoverOnly && existingPaidAttempt == null) {
                            result(game, action, this, view, started, status = "no-saved-spin")
                            return@launch
                        }
                        // Reuses the saved key, which may belong to an earlier day; otherwise
                        // today's key. It is null when the game is not a paid oven.
                        paidKey = existingPaidAttempt?.first ?: paidAttempts.firstOrNull()
                        existingAttemptId = existingPaidAttempt?.second ?: run {
                            // commit(), а не apply(): UUID должен быть сохранён до запроса старта.
                            paidKey?.let { key ->
                                UUID.randomUUID().toString().also { id ->
                                    check(attempts.edit().putString(key, id).commit())
                                }
                            }
                        }
                        // A skill attempt id is prepared only for non-oven games when
                        // skillRequests exists. A null from prepare() ends with "expired".
                        skillAttemptId = if (skillRequests == null || game == RewardGamePilot.OVEN) {
                            null
                        } else {
                            skillRequests.prepare(game.key) ?: run {
                                result(game, action, this, view, started, status = "expired")
                                return@launch
                            }
                        }
                    }

                    is RewardGamePilotAction.Finish -> {
                        existingAttemptId = null
                        skillAttemptId = null
                    }
                }
                // On Start, the paid id takes precedence over the skill id. The recovery flag is
                // true when recovery was asked for or when a saved attempt was found.
                val challenge = when (action) {
                    is RewardGamePilotAction.Start -> {
                        api.startGamePilot(
                            game,
                            scope.pointOfSaleId,
                            existingAttemptId ?: skillAttemptId,
                            action.recoverOnly || existingPaidAttempt != null,
                        )
                    }

                    is RewardGamePilotAction.Finish ->
                        api.finishGamePilot(game, scope, action.runId, action.proof, publicMatch3).let { answer ->
                            if (!isCurrent(started, game, view)) return@launch
                            // Попытка израсходована: её ключ больше не нужен.
                            paidOvenKeyForRun?.let { key -> attempts.edit().remove(key).apply() }
                            paidOvenKeyForRun = null
                            // "move-saved" keeps runId, so further Finish actions for the same run
                            // are still accepted.
                            if (answer.webStatus != "move-saved") runId = null
                            // Следующий Finish может прислать новый proof.
                            submittedProof = null
                            return@launch result(game, action, this, view, started, answer.webStatus, answer.reels)
                        }
                }
                // Checked again after the network call, before any state is changed.
                if (!isCurrent(started, game, view)) return@launch
                val data = challenge.webData(game, scope.pointOfSaleId)
                // Without web data, runId and the paid key stay unrecorded.
                if (data == null) return@launch result(game, action, this, view, started, status = "unavailable")
                runId = challenge.runId
                paidOvenKeyForRun = paidKey
                val ticketBalance = challenge.ticketBalance
                // A balance is passed on only for ticketed attempts (paid or skill) and only when
                // it is non-negative. The payload at 165 applies the same rule.
                if (
                    (paidKey != null || skillAttemptId != null) &&
                    ticketBalance != null &&
                    ticketBalance >= 0
                ) {
                    onTicketBalance(ticketBalance)
                }
                return@launch reply(this, view, game, started, buildJsonObject {
                    put("kind", "game-pilot-challenge")
                    put("game", game.key)
                    put("challenge", buildJsonObject {
                        data.forEach { (key, value) -> put(key, value) }
                        if ((paidKey != null || skillAttemptId != null) && ticketBalance != null && ticketBalance >= 0) {
                            put("ticketBalance", ticketBalance)
                        }
                        // Сообщаем вебвью, что продолжается попытка за прошлый день.
                        if (paidKey != null && challenge.earlierDay == true) {
                            put("earlierDay", true)
                        }
                    })
                })
            } catch (failure: CancellationException) {
                // Rethrown so that cancellation is never reported to the page as a failure.
                throw failure
            } catch (failure: Exception) {
                // A superseded request changes no state and sends no reply.
                if (!isCurrent(started, game, view)) return@launch
                // Для skill-игр 409 с кодом в сообщении — штатный отказ, а не повод для retry.
                if (
                    skillRequests != null &&
                    game != RewardGamePilot.OVEN &&
                    action is RewardGamePilotAction.Start &&
                    failure is HttpFailure &&
                    failure.status == 409
                ) {
                    // The error code is the message text before the first colon, e.g. "NO_TICKETS:
                    // none left" becomes "NO_TICKETS". Other codes fall through to the checks
                    // below.
                    when (failure.message?.substringBefore(':')) {
                        "NO_TICKETS" -> {
                            onTicketBalance(0)
                            result(game, action, this, view, started, status = "no-tickets")
                            return@launch
                        }

                        "ATTEMPT_EXPIRED" -> {
                            result(game, action, this, view, started, status = "expired")
                            return@launch
                        }
                    }
                }
                // При этих отказах сервера сохранённая платная попытка больше не нужна.
                if (
                    paidKey != null &&
                    action is RewardGamePilotAction.Start &&
                    failure is HttpFailure &&
                    failure.status == 409
                ) {
                    // These three codes are the only failures that delete the stored attempt. Any
                    // other 409 falls through and is not retryable.
                    when (failure.message?.substringBefore(':')) {
                        "NO_SAVED_SPIN" -> {
                            attempts.edit().remove(paidKey).apply()
                            result(game, action, this, view, started, status = "no-saved-spin")
                            return@launch
                        }

                        "DAILY_PRIZE_LIMIT" -> {
                            attempts.edit().remove(paidKey).apply()
                            result(game, action, this, view, started, status = "daily-limit")
                            return@launch
                        }

                        "NO_TICKETS" -> {
                            attempts.edit().remove(paidKey).apply()
                            onTicketBalance(0)
                            result(game, action, this, view, started, status = "no-tickets")
                            return@launch
                        }
                    }
                }
                // For example, 503 or a network IOException gives "retry" with runId kept, while
                // 404 gives "unavailable" and clears runId and the proof.
                val retryable = when (failure) {
                    is IOException -> true
                    is HttpFailure -> failure.status in 500..599 || failure.status == 408 || failure.status == 429
                    else -> false
                }
                if (!retryable) {
                    runId = null
                    submittedProof = null
                }
                result(game, action, this, view, started, status = if (retryable) "retry" else "unavailable")
            } finally {
                // Only the coroutine holding the current token releases the busy state, so a stale
                // one cannot clear a newer request.
                if (request === started) {
                    request = null
                    task = null
                }
            }
        }
    }

    /**
     * Both the scope predicate and the URL check for this game's key must pass.
     */
    private fun routeIsCurrent(game: RewardGamePilot, view: WebView) =
        scopeIsCurrent(game) && view.url.winterGameIsOpen(setOf(game.key))

    private fun isCurrent(started: Any, game: RewardGamePilot, view: WebView) =
        request === started && routeIsCurrent(game, view)

    private fun reply(
        coroutineScope: CoroutineScope,
        view: WebView,
        game: RewardGamePilot,
        started: Any,
        payload: JsonObject,
    ) {
        // Throws if the coroutine was cancelled, so no script runs after cancellation.
        coroutineScope.coroutineContext.ensureActive()
        if (!isCurrent(started, game, view)) return
        // The page runs the callback only when its hash equals "#" plus the game key and the
        // function exists. The payload's JSON text is inserted directly as a script object
        // literal.
        view.evaluateJavascript(
            "if(location.hash==='#${game.key}'&&typeof window.flowfoodGamePilotReply==='function')" +
                "window.flowfoodGamePilotReply($payload);",
            null,
        )
    }

    /**
     * Builds a "game-pilot-result" reply. runId is included only for Finish, and reels only when
     * present.
     */
    private fun result(
        game: RewardGamePilot,
        action: RewardGamePilotAction,
        coroutineScope: CoroutineScope,
        view: WebView,
        started: Any,
        status: String,
        reels: List<String>? = null,
    ) = reply(coroutineScope, view, game, started, buildJsonObject {
        put("kind", "game-pilot-result")
        put("game", game.key)
        put("status", status)
        if (action is RewardGamePilotAction.Finish) put("runId", action.runId)
        reels?.let { cards -> putJsonArray("reels") { cards.forEach { add(it) } } }
    })
}
