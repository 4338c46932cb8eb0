package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Тэг блюда: название, необязательные цвет и иконка, порядок отображения.
 */
@Serializable
data class MenuTagDto(
    val id: String,
    val name: String,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int = 0,
)
