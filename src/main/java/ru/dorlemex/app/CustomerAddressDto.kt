/*
 * Serializable customer address record; the home-phone and default flags decode as false when they
 * are absent from the input.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class CustomerAddressDto(
    val id: String,
    val address: String,
    val city: String,
    val hasHomePhone: Boolean = false,
    val isDefault: Boolean = false,
)
