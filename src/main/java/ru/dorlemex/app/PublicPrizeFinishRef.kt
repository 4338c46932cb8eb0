/*
 * Makes finishing a public prize game callable like a function, forwarding all four arguments
 * unchanged to the held Api.
 */
package ru.dorlemex.app

import kotlinx.serialization.json.JsonObject

/** Bound reference to [Api.finishPublicPrizeGame]. */
internal class PublicPrizeFinishRef(private val api: Api) {
  suspend operator fun invoke(game: PublicPrizeGame, key: String, session: String, result: JsonObject): PublicPrizeResult =
    api.finishPublicPrizeGame(game, key, session, result)
}
