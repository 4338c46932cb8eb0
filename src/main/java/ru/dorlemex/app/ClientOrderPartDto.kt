/*
 * Serializable order part with an optional menu item id, a name and modifiers.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any field.
 */
@Serializable
data class ClientOrderPartDto(
    val partIndex: Int = 0,
    val menuItemId: String? = null,
    val menuItemName: String = "",
    val modifiers: List<ClientOrderModifierDto> = emptyList(),
)
