/*
 * Serializable data holder for a preorder flag, a notice text and slot strings.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any of the three is missing.
 */
@Serializable
data class CheckoutAvailabilityDto(
    val preorder: Boolean,
    val notice: String,
    val slots: List<String>,
)
