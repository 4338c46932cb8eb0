/*
 * Two pilot requests share a game: Start, which can be limited to recovery only, and Finish, which
 * carries a run id and JSON proof.
 */
package ru.dorlemex.app

import kotlinx.serialization.json.JsonObject

sealed interface RewardGamePilotAction {
    val game: RewardGamePilot

    data class Start(
        override val game: RewardGamePilot,
        val recoverOnly: Boolean = false
    ) : RewardGamePilotAction

    data class Finish(
        override val game: RewardGamePilot,
        val runId: String,
        val proof: JsonObject
    ) : RewardGamePilotAction
}
