/*
 * Holds three catalog action captions as top-level RowScope composable lambdas, each unstyled so
 * it inherits the text style of the enclosing component.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val refreshMenuLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Обновить")
}

internal val resetFilterLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Сбросить фильтр")
}

internal val retryMenuLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Повторить")
}
