/*
 * Serializable modifier of a client order; missing fields decode as null id, empty name and
 * quantity one.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class ClientOrderModifierDto(
    val modifierId: String? = null,
    val name: String = "",
    val quantity: Int = 1,
)
