/*
 * Serializable payload pairing a point-of-sale identifier with its advent reward offers.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class AdventRewardListDto(
    val pointOfSaleId: String,
    val rewards: List<AdventRewardOffer>,
)
