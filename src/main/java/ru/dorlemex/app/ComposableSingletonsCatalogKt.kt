package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These labels take no parameters, so their text is fixed for every caller.
 */
internal val lambda_minus1934760645: @Composable RowScope.() -> Unit = @Composable {
  Text("Обновить")
}

internal val lambda_2048176261: @Composable RowScope.() -> Unit = @Composable {
  Text("Сбросить фильтр")
}

internal val lambda_minus718531691: @Composable RowScope.() -> Unit = @Composable {
  Text("Повторить")
}
