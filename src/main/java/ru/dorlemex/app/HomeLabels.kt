/*
 * Provides home screen captions as top-level composable lambdas: RowScope button captions,
 * no-argument dialog title and message texts, and one animated sum.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val switchPizzeriaCancelLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Отмена")
}

/**
 * Sets its own MobileTypo.display style like the other dialog titles, while the message below
 * keeps the default text style.
 */
internal val switchPizzeriaTitleLabel: @Composable () -> Unit = @Composable {
  Text("Сменить пиццерию?", style = MobileTypo.display(18, FontWeight.Bold))
}

internal val switchPizzeriaMessageLabel: @Composable () -> Unit = @Composable {
  Text("При смене пиццерии корзина будет очищена. Продолжить?")
}

internal val updateBannerCloseLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Закрыть")
}

/**
 * Takes the String target state of an AnimatedContent and draws it with MobileTypo.number. The
 * white colour is set here rather than inherited, so the text stays white whatever the surrounding
 * content colour is.
 */
internal val whiteSumContent: @Composable AnimatedContentScope.(String) -> Unit = @Composable { sum: String ->
  val style = MobileTypo.number(18, FontWeight.ExtraBold)
  Text(sum, color = Color.White, style = style)
}

internal val onboardingContinueLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Продолжить")
}

internal val enableNotificationsLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Включить уведомления")
}

internal val goToMenuLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Перейти в меню")
}

internal val updateAppLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Обновить приложение")
}

internal val actionFailedTitleLabel: @Composable () -> Unit = @Composable {
  Text("Не удалось выполнить действие", style = MobileTypo.display(18, FontWeight.Bold))
}
