package ru.dorlemex.app

import kotlinx.serialization.Serializable

/** One combo part in a request body: the part's index, the chosen menu item and its modifiers. */
@Serializable
data class ComboPartBodyDto(
  val partIndex: Int,
  val menuItemId: String,
  val modifiers: List<ModifierBodyDto>,
)
