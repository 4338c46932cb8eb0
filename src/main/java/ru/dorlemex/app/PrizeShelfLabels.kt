/*
 * Top-level composable lambdas for the prize shelf: one draws TrophyShelfNightBackground, and
 * three render RowScope button labels.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the prize shelf screen.

internal val shelfBackgroundContent: @Composable () -> Unit = {
	TrophyShelfNightBackground()
}

internal val shelfRetryLabel: @Composable RowScope.() -> Unit = {
	Text("Повторить")
}

/**
 * Unlike the other labels, sets an explicit ARGB colour rather than taking the surrounding content
 * colour.
 */
internal val shelfRefreshLabel: @Composable RowScope.() -> Unit = {
	Text("Обновить", color = Color(0xFFFFDEAC))
}

internal val applyToOrderLabel: @Composable RowScope.() -> Unit = {
	Text("Применить к заказу")
}
