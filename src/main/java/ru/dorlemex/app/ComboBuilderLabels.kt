/*
 * Holds the combo builder's only button caption as a reusable RowScope composable lambda.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val doneLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Готово")
}
