/*
 * Checks a stored prize board against the game, point of sale and terms a caller expects, and
 * rebuilds the challenge payload only when all of them agree. Any mismatch or malformed challenge
 * yields null instead of an exception. Delivery and expedition challenges go through the shared
 * codec, while chef and oven dial challenges are checked field by field here.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class PublicPrizeBoard(
    val runId: String,
    val pointOfSaleId: String,
    val game: String,
    val challenge: JsonObject,
    val terms: JsonObject
) {
    fun verifiedFor(expected: PublicPrizeGame, pointId: String, offered: PublicPrizeTerms): JsonObject? {
        // Point ids compare ignoring case, so a board saved as "AB12" passes for "ab12", and from
        // here on the caller's pointId is the one passed on.
        if (game != expected.key || !pointOfSaleId.equals(pointId, true) || !publicUuidPattern.matches(runId) ||
            PublicPrizeTerms.fromWire(terms) != offered) return null
        return when (expected) {
            PublicPrizeGame.DELIVERY, PublicPrizeGame.EXPEDITION -> {
                val pilot = if (expected == PublicPrizeGame.DELIVERY) RewardGamePilot.DELIVERY else RewardGamePilot.EXPEDITION
                // A decode failure becomes null, so a corrupt board is rejected.
                val decoded = runCatching { codec.decodeFromJsonElement(RewardGamePilotChallenge.Challenge.serializer(), challenge) }.getOrNull()
                decoded?.let { RewardGamePilotChallenge(runId, pointId, game, it).webData(pilot, pointId) }
            }
            PublicPrizeGame.CHEF, PublicPrizeGame.OVEN -> {
                val kind = if (expected == PublicPrizeGame.CHEF) "chef-dials-v1" else "oven-heat-v1"
                val angles = challenge["angles"] as? JsonArray ?: return null
                val kindMatches = challenge["kind"] == JsonPrimitive(kind)
                val limit = challenge["moveLimit"].strictInt(7..7)
                // Eight dials, each in 0..2, and not all of them already at zero
                val validAngles = kindMatches && limit == 7 && angles.size == 8 &&
                    angles.all { it.strictInt(0..2) != null } && angles.any { it.strictInt(0..0) != 0 }
                // Only the four checked fields are copied out, so any extra keys in the stored
                // challenge are left out of the result.
                if (!validAngles) null else buildJsonObject {
                    put("runId", runId)
                    put("kind", kind)
                    put("angles", angles)
                    put("moveLimit", 7)
                }
            }
        }
    }
}
