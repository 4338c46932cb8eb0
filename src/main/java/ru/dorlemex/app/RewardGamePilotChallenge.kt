/*
 * Checks a serializable challenge record against one expected game and point of sale, then turns
 * it into the JSON payload for that game's web client. webData returns null on the first mismatch,
 * so a payload exists only when every field its game needs is present and holds the fixed values
 * the code requires. Each game branch reads only its own fields of the nested Challenge.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@Serializable
internal data class RewardGamePilotChallenge(
    val runId: String,
    val pointOfSaleId: String,
    val game: String,
    val challenge: Challenge,
    val ticketBalance: Long? = null,
    val earlierDay: Boolean? = null
) {
    /** Builds the game's web payload, or returns null if the challenge doesn't fit the expected game and point of sale. */
    fun webData(expectedGame: RewardGamePilot, pointId: String): JsonObject? {
        // Game key, point id and run id format must all match before any game branch runs.
        if (game != expectedGame.key || pointOfSaleId != pointId || !chefRunIdPattern.matches(runId)) return null
        // OVEN payloads carry no rules version, so only the other games require rulesVersion to
        // equal 1.
        if (expectedGame != RewardGamePilot.OVEN && challenge.rulesVersion != 1) return null
        return buildJsonObject {
            put("runId", runId)
            if (expectedGame != RewardGamePilot.OVEN) put("rulesVersion", 1)
            when (expectedGame) {
                RewardGamePilot.OVEN -> {
                    // This return leaves webData itself rather than the builder lambda, so the
                    // partly built object is discarded and null is returned.
                    if (challenge.symbols != RewardGamePilot.ovenSymbols) return null
                    putJsonArray("symbols") { RewardGamePilot.ovenSymbols.forEach { add(it) } }
                }
                RewardGamePilot.EXPEDITION -> {
                    val seed = challenge.seed ?: return null
                    // The seed must fit the unsigned 32-bit range: 4294967295 passes and
                    // 4294967296 is rejected.
                    if (challenge.mode != "hard" || seed !in 0L..0xffff_ffffL) return null
                    put("mode", "hard")
                    put("seed", seed)
                }
                RewardGamePilot.DELIVERY -> {
                    val seed = challenge.seed ?: return null
                    // Unlike EXPEDITION, DELIVERY refuses a seed of 0 because its range starts at
                    // 1.
                    if (challenge.level != 2 || seed !in 1L..0xffff_ffffL) return null
                    put("level", 2)
                    put("seed", seed)
                }
                RewardGamePilot.MATCH3 -> {
                    val board = challenge.board ?: return null
                    val locks = challenge.locks ?: return null
                    val refill = challenge.refill ?: return null
                    // The board and locks need 49 entries each, refill needs 500, and values must
                    // lie in 0..5 or, for locks, 0..2.
                    if (
                        board.size != 49 || board.any { it !in 0..5 } ||
                        locks.size != 49 || locks.any { it !in 0..2 } ||
                        refill.size != 500 || refill.any { it !in 0..5 } ||
                        challenge.maxMoves != 5 || challenge.target != listOf(6, 6)
                    ) return null
                    putJsonArray("board") { board.forEach { add(it) } }
                    putJsonArray("locks") { locks.forEach { add(it) } }
                    putJsonArray("refill") { refill.forEach { add(it) } }
                    put("maxMoves", 5)
                    putJsonArray("target") { add(6); add(6) }
                    val moves = challenge.savedMoves
                    if (moves != null) {
                        // There can be at most five saved moves, matching maxMoves, and each is a
                        // pair of cell indices from 0 to 48. A move such as [3, 49] voids the
                        // whole payload.
                        if (moves.size > 5 || moves.any { it.size != 2 || it.any { square -> square !in 0..48 } }) return null
                        putJsonArray("savedMoves") {
                            moves.forEach { pair ->
                                add(JsonArray(pair.map { JsonPrimitive(it) }))
                            }
                        }
                    }
                    // A null status is simply omitted, while any non-null status other than these
                    // two returns null.
                    challenge.savedStatus?.let { status ->
                        if (status !in setOf("won", "daily-limit")) return null
                        put("savedStatus", status)
                    }
                }
            }
        }
    }

    /**
     * Every field is optional so one shape can deserialize any game's challenge, and webData
     * decides which fields must be present.
     */
    @Serializable
    internal data class Challenge(
        val rulesVersion: Int? = null,
        val level: Int? = null,
        val seed: Long? = null,
        val mode: String? = null,
        val board: List<Int>? = null,
        val locks: List<Int>? = null,
        val refill: List<Int>? = null,
        val maxMoves: Int? = null,
        val target: List<Int>? = null,
        val symbols: List<String>? = null,
        val savedMoves: List<List<Int>>? = null,
        val savedStatus: String? = null
    )
}
