/*
 * Holds a game lease decoded with kotlinx.serialization and turns its raw JSON flags into access
 * decisions. The flags stay private as JsonElement and count as on only when they equal the JSON
 * literal true, so a missing field or the string "true" is off. The coupon pilot flag gates the
 * rest: it enables the paid flags and switches off public prizes and public match-3.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class MobileGamesLeaseDto(
    val games: List<String> = emptyList(),
    val validForSeconds: Int = 0,
    val advent: MobileAdventDto? = null,
    val earnedTickets: Long? = null,
    private val couponPilot: JsonElement? = null,
    private val paidOven: JsonElement? = null,
    private val paidSkill: JsonElement? = null,
    private val publicMatch3: JsonElement? = null,
    private val publicMatch3PointId: JsonElement? = null,
    private val publicMatch3PointIds: JsonElement? = null,
    private val publicGameRewards: JsonElement? = null,
) {
    val couponPilotAllowed: Boolean get() = couponPilot == JsonPrimitive(true)
    val paidOvenAllowed: Boolean get() = couponPilotAllowed && paidOven == JsonPrimitive(true)
    val paidSkillAllowed: Boolean get() = couponPilotAllowed && paidSkill == JsonPrimitive(true)

    internal fun publicPrizeOffers(
        pointId: String?,
        activeGames: List<String>,
    ): Map<PublicPrizeGame, PublicPrizeTerms> {
        // Public prize offers are withheld whenever the coupon pilot is on.
        if (couponPilotAllowed) return emptyMap()
        return publicPrizeOffersAt(publicGameRewards, pointId, activeGames)
    }

    fun publicMatch3AllowedAt(pointId: String?): Boolean {
        if (couponPilotAllowed || publicMatch3 != JsonPrimitive(true) || pointId == null) return false
        val validator = Regex(
            "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}",
        )
        fun matchingPointId(value: JsonElement?): String? {
            val text = (value as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?: return null
            return text.takeIf { validator.matches(it) }
        }
        // A present id list takes precedence because every path inside returns, so the single id
        // below is read only when the list is absent.
        publicMatch3PointIds?.let { value ->
            val array = value as? JsonArray ?: return false
            if (array.size !in 1..100) return false
            // A single entry that is not a UUID-shaped string rejects the whole list; for example,
            // ["a"] gives false.
            val ids = array.map(::matchingPointId).map { it ?: return false }
            return ids.any { it.equals(pointId, ignoreCase = true) }
        }
        val executor = matchingPointId(publicMatch3PointId) ?: return false
        return executor.equals(pointId, ignoreCase = true)
    }
}
