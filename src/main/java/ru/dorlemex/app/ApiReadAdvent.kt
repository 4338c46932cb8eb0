/*
 * Reads advent data, either through readAdvent with a token the caller holds or through gameCall
 * with the stored session.
 */
package ru.dorlemex.app

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend inline fun <reified T> Api.readAdvent(
    scope: CoroutineScope,
    token: String,
    path: String,
    method: String,
    body: JsonElement?
): T {
    scope.coroutineContext.ensureActive()
    // The token must still be the stored access both before and after the request, so an answer
    // for a session replaced mid-call is dropped.
    check(prefs.getString("access", null) == token) { "Сессия изменилась" }
    val envelope = sendEnvelope(path, method, body, token)
    scope.coroutineContext.ensureActive()
    check(prefs.getString("access", null) == token) { "Сессия изменилась" }
    // Any result other than SUCCESS fails, even when the HTTP call itself succeeded.
    check(envelope.result == "SUCCESS") { "Купон недоступен" }
    return codec.decodeFromJsonElement<T>(envelope.data)
}

/** The signed-in customer's coupons and collectibles for one point of sale. */
internal suspend fun Api.adventShelf(point: String): AdventShelfDto =
    gameCall("client/mobile-games/advent/shelf?posId=${point.segment()}")

/** Opens one advent window through the market endpoint ("claim" with its day). */
internal suspend fun Api.openAdventWindow(point: String, day: String): WinterMarketMutation =
    mutateWinterMarket(point, WinterMarketRequest(UUID.randomUUID().toString(), "claim", day = day))
