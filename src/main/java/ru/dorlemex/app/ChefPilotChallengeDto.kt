package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Challenge for a chef pilot run at a point of sale.
 */
@Serializable
data class ChefPilotChallengeDto(
    val runId: String,
    val pointOfSaleId: String,
    val angles: List<Int>,
    val moveLimit: Int,
    val ticketBalance: Long? = null,
) {
    /** True if the challenge belongs to [point] and has a well-formed run id, move limit and angles. */
    fun isValid(point: String): Boolean =
        pointOfSaleId == point &&
            runId.matches(chefRunIdPattern) &&
            moveLimit in 1..24 &&
            angles.size == 8 &&
            angles.all { it in 0..2 } &&
            angles.any { it != 0 }
}
