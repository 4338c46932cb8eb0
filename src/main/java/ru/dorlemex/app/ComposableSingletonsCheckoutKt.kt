package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The String parameter is the AnimatedContent target state, so the text shown is the value
 * animating in, not a fixed label.
 */
internal val lambda_124529229: @Composable AnimatedContentScope.(String) -> Unit = @Composable { txt: String ->
  Text(txt, style = MobileTypo.number(18, FontWeight.ExtraBold))
}

internal val lambda_minus1111318556: @Composable RowScope.() -> Unit = @Composable {
  Text("Вернуться в меню")
}

internal val lambda_1309680509: @Composable RowScope.() -> Unit = @Composable {
  Text("ОК")
}

internal val lambda_1194662437: @Composable RowScope.() -> Unit = @Composable {
  Text("Следить за заказом")
}

internal val lambda_minus1852407253: @Composable RowScope.() -> Unit = @Composable {
  Text("Повторить загрузку времени")
}
