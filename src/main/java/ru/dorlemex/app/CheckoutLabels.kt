/*
 * Supplies checkout captions as top-level composable lambdas: four unstyled RowScope button
 * captions and one animated total.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shaped as an AnimatedContent content lambda over a String, so it draws whichever total text the
 * caller's AnimatedContent is currently showing, in the MobileTypo.number style.
 */
internal val cartTotalContent: @Composable AnimatedContentScope.(String) -> Unit = @Composable { txt: String ->
  Text(txt, style = MobileTypo.number(18, FontWeight.ExtraBold))
}

internal val backToMenuLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Вернуться в меню")
}

internal val checkoutOkLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("ОК")
}

internal val trackOrderLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Следить за заказом")
}

internal val retryScheduleLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Повторить загрузку времени")
}
