/*
 * Holds cart item ids and a posId for kotlinx serialization.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class UpsellRequestDto(
    val cartItemIds: List<String>,
    val posId: String,
)
