/*
 * Holds fixed Compose lambdas that each render one Text, for a dialog title and message, button
 * labels and an animated sum. Callers pass them into composable slots: RowScope receivers suit
 * button content, and the AnimatedContentScope one receives the string being shown.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the MainActivity screens.
internal object `ComposableSingletons$MainActivityKt` {

	/**
	 * Titles get MobileTypo.display with size 18 and bold weight; the plain labels keep the
	 * default text style.
	 */
	internal val switchPizzeriaTitleLabel: @Composable () -> Unit = {
		Text(
			"Сменить пиццерию?",
			style = MobileTypo.display(18, FontWeight.Bold),
		)
	}

	internal val switchPizzeriaCancelLabel: @Composable RowScope.() -> Unit = {
		Text("Отмена")
	}

	internal val switchPizzeriaMessageLabel: @Composable () -> Unit = {
		Text(
			"При смене пиццерии корзина будет очищена. Продолжить?",
		)
	}

	internal val updateBannerCloseLabel: @Composable RowScope.() -> Unit = {
		Text("Закрыть")
	}

	internal val actionFailedTitleLabel: @Composable () -> Unit = {
		Text(
			"Не удалось выполнить действие",
			style = MobileTypo.display(18, FontWeight.Bold),
		)
	}

	/**
	 * Receives the value the animated content currently targets, so each new sum is drawn in white
	 * with MobileTypo.number.
	 */
	internal val whiteSumContent: @Composable AnimatedContentScope.(String) -> Unit = {
			sum,
		->
		Text(
			sum,
			color = Color.White,
			style = MobileTypo.number(18, FontWeight.ExtraBold),
		)
	}

	internal val onboardingContinueLabel: @Composable RowScope.() -> Unit = {
		Text("Продолжить")
	}

	internal val enableNotificationsLabel: @Composable RowScope.() -> Unit = {
		Text("Включить уведомления")
	}

	internal val goToMenuLabel: @Composable RowScope.() -> Unit = {
		Text("Перейти в меню")
	}

	internal val updateAppLabel: @Composable RowScope.() -> Unit = {
		Text("Обновить приложение")
	}
}
