/*
 * Serializable pair naming a modifier by id with its chosen quantity.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class ModifierBodyDto(
    val modifierId: String,
    val quantity: Int,
)
