package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the prize shelf screen.

internal val lambda_minus320387694: @Composable () -> Unit = { ->
	TrophyShelfNightBackground()
}

internal val lambda_1686538633: @Composable RowScope.() -> Unit = { ->
	Text("Повторить")
}

/**
 * The explicit color overrides the surrounding content color, so this label keeps the same
 * tint whatever its container supplies.
 */
internal val lambda_minus482749635: @Composable RowScope.() -> Unit = { ->
	Text("Обновить", color = Color(0xFFFFDEAC))
}

internal val lambda_minus1845929668: @Composable RowScope.() -> Unit = { ->
	Text("Применить к заказу")
}
