package ru.dorlemex.app

import androidx.compose.ui.graphics.Color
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

/** The tag's own colour ("#RRGGBB" or "#AARRGGBB"); [fallback] when it has none or it does not parse. */
fun MenuTagDto.displayColor(fallback: Color): Color =
    color?.let { runCatching { Color(android.graphics.Color.parseColor(it.trim())) }.getOrNull() } ?: fallback

/** The app symbol the tag's icon names ("flame", "leaf", …), or null. */
fun MenuTagDto.appSymbol(): AppSymbol? = icon?.let { name -> AppSymbol.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } }
