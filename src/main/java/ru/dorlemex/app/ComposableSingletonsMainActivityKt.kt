package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Separate copy of the cancel label, so changing it does not affect the copies used elsewhere.
 */
internal val lambda_188366658: @Composable RowScope.() -> Unit = @Composable {
  Text("Отмена")
}

internal val lambda_minus1467739577: @Composable () -> Unit = @Composable {
  Text("Сменить пиццерию?", style = MobileTypo.display(18, FontWeight.Bold))
}

/**
 * Only displays the warning that the cart will be cleared; no clearing happens here.
 */
internal val lambda_minus1295325496: @Composable () -> Unit = @Composable {
  Text("При смене пиццерии корзина будет очищена. Продолжить?")
}

internal val lambda_minus1847674671: @Composable RowScope.() -> Unit = @Composable {
  Text("Закрыть")
}

/**
 * Unlike the checkout sum, this text is forced to white. The style is computed inside the body on
 * each composition.
 */
internal val lambda_minus89071723: @Composable AnimatedContentScope.(String) -> Unit = @Composable { sum: String ->
  val style = MobileTypo.number(18, FontWeight.ExtraBold)
  Text(sum, color = Color.White, style = style)
}

internal val lambda_minus250227888: @Composable RowScope.() -> Unit = @Composable {
  Text("Продолжить")
}

internal val lambda_253905466: @Composable RowScope.() -> Unit = @Composable {
  Text("Включить уведомления")
}

internal val lambda_minus829834511: @Composable RowScope.() -> Unit = @Composable {
  Text("Перейти в меню")
}

internal val lambda_1345481315: @Composable RowScope.() -> Unit = @Composable {
  Text("Обновить приложение")
}

internal val lambda_minus370571752: @Composable () -> Unit = @Composable {
  Text("Не удалось выполнить действие", style = MobileTypo.display(18, FontWeight.Bold))
}
