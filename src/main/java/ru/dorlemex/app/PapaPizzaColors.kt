/*
 * Holds one complete palette of Compose colors plus a dark-mode flag, so a whole theme travels as
 * a single immutable value.
 */
package ru.dorlemex.app

import androidx.compose.ui.graphics.Color

data class PapaPizzaColors(
    val ink: Color,
    val deepInk: Color,
    val night: Color,
    val ultramarine: Color,
    val saffron: Color,
    val saffronPressed: Color,
    val saffronSoft: Color,
    val onSaffron: Color,
    val tomato: Color,
    val basil: Color,
    val basilSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val paper: Color,
    val card: Color,
    val mist: Color,
    val line: Color,
    val muted: Color,
    val isDark: Boolean,
)
