/*
 * Wraps the mobile-games endpoints: most functions build a path and an optional JSON body and hand
 * them to gameCall, which picks GET or POST by whether a body is present and decodes the signed-in
 * answer into the wanted type. mobileGamesEnvelope instead returns the raw envelope for a token
 * the caller supplies. The two finish calls for pilot games also check the decoded reply, so an
 * answer that arrives can still end in IllegalStateException.
 */
package ru.dorlemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Cancellation is checked before the request, so a cancelled caller sends nothing.
 */
internal suspend fun Api.mobileGamesEnvelope(scope: CoroutineScope, token: String): ApiEnvelope {
    scope.coroutineContext.ensureActive()
    return sendEnvelope("client/mobile-games", "GET", null, token)
}

/** A signed-in game call; refusals arrive as HttpFailure("CODE: text"). */
internal suspend inline fun <reified T> Api.gameCall(path: String, body: JsonElement? = null): T =
    codec.decodeFromJsonElement(call(path, if (body == null) "GET" else "POST", body, auth = true))

/**
 * Same path as mobileGamesEnvelope, but with the stored session and decoded to
 * MobileGamesLeaseDto.
 */
internal suspend fun Api.mobileGames(): MobileGamesLeaseDto = gameCall("client/mobile-games")

/**
 * The point passes through segment() before it enters the query string; with no body this is a
 * GET.
 */
internal suspend fun Api.winterMarket(point: String): WinterMarketState =
    gameCall("$WINTER_MARKET_ENDPOINT?posId=${point.segment()}")

/**
 * Passing a body makes gameCall send a POST, built by request.body(point).
 */
internal suspend fun Api.mutateWinterMarket(point: String, request: WinterMarketRequest): WinterMarketMutation =
    gameCall(WINTER_MARKET_ENDPOINT, request.body(point))

/**
 * attemptId may be null and is handed to fields as it is.
 */
internal suspend fun Api.startChefPilot(point: String, attemptId: String?): ChefPilotChallengeDto =
    gameCall("client/mobile-games/chef/start", fields("pointOfSaleId" to point, "attemptId" to attemptId))

/** Only a won run counts: any other answer fails, and the bridge reports it as unavailable. */
internal suspend fun Api.finishChefPilot(scope: AdventCouponScope, runId: String, moves: List<Int>) {
    // Moves keep their list order as a JSON number array, e.g. moves 3, 1, 4 become [3, 1, 4].
    val body = buildJsonObject {
        put("pointOfSaleId", scope.pointOfSaleId)
        put("runId", runId)
        putJsonArray("moves") { moves.forEach { add(it) } }
    }
    // check throws IllegalStateException when won is false; the run has already been sent by then.
    check(gameCall<RewardGamePilotFinish>("client/mobile-games/chef/finish", body).won) { "Игра не засчитана" }
}

/**
 * game.path("start") selects the endpoint for this game; recoverOnly goes out with the other
 * fields.
 */
internal suspend fun Api.startGamePilot(
    game: RewardGamePilot,
    point: String,
    attemptId: String?,
    recoverOnly: Boolean,
): RewardGamePilotChallenge =
    gameCall(game.path("start"), fields("pointOfSaleId" to point, "attemptId" to attemptId, "recoverOnly" to recoverOnly))

/** The answer must fit the game and the scope (RewardGamePilotFinish.isValid), or the call fails. */
internal suspend fun Api.finishGamePilot(
    game: RewardGamePilot,
    scope: AdventCouponScope,
    runId: String,
    proof: JsonObject,
    publicMatch3: Boolean,
): RewardGamePilotFinish {
    val body = buildJsonObject {
        put("pointOfSaleId", scope.pointOfSaleId)
        put("runId", runId)
        // The proof is embedded as a nested object, unchanged.
        put("proof", proof)
    }
    // also runs the check on the decoded reply and returns that same reply when it passes.
    return gameCall<RewardGamePilotFinish>(game.path("finish"), body).also {
        check(it.isValid(game, scope, publicMatch3)) { "Invalid game response" }
    }
}

/**
 * Only the point is sent; there is no attempt id here.
 */
internal suspend fun Api.startPublicPrizeGame(game: PublicPrizeGame, point: String): PublicPrizeBoard =
    gameCall(game.path("start"), fields("pointOfSaleId" to point))

/**
 * Unlike finishGamePilot, the decoded reply is returned without a check.
 */
internal suspend fun Api.finishPublicPrizeGame(
    game: PublicPrizeGame,
    point: String,
    runId: String,
    proof: JsonObject,
): PublicPrizeResult = gameCall(game.path("finish"), buildJsonObject {
    put("pointOfSaleId", point)
    put("runId", runId)
    put("proof", proof)
})
