/*
 * Describes a recognized prize link: Start carries only the game, and Finish adds the run id and
 * the checked proof object.
 */
package ru.dorlemex.app

import kotlinx.serialization.json.JsonObject

sealed interface PublicPrizeAction {
    val game: PublicPrizeGame

    data class Start(override val game: PublicPrizeGame) : PublicPrizeAction

    data class Finish(
        override val game: PublicPrizeGame,
        val runId: String,
        val proof: JsonObject,
    ) : PublicPrizeAction
}
