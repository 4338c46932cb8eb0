/*
 * Serializable menu category record, with optional description and image and a priority that
 * defaults to zero.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class MenuCategoryDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val priority: Int = 0,
)
