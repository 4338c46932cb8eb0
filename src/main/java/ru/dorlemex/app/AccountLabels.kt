/*
 * Defines fixed Russian captions for account screens as composable lambdas held in top-level vals,
 * so each lambda is created once and callers always receive the same reference. Vals with a
 * RowScope receiver match the content slot of Material3 buttons. The no-argument vals match slots
 * such as dialog titles and texts. Titles set a MobileTypo.display style, while most button
 * captions keep the text style of the surrounding component.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val openMenuLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Открыть меню")
}

internal val repeatOrderTitleLabel: @Composable () -> Unit = @Composable {
  Text("Повтор заказа", style = MobileTypo.display(18, FontWeight.Bold))
}

internal val dialogOkLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("ОК")
}

/**
 * Unlike the other button captions here, this one sets its own MobileTypo.display style, so it
 * overrides the enclosing button's text style.
 */
internal val requestBonusPinLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Получить PIN к бонусному счёту", style = MobileTypo.display(14, FontWeight.Bold))
}

internal val declineLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Отказаться")
}

internal val loginByPhoneLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Войти по номеру и PIN")
}

internal val logoutCancelLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Отмена")
}

internal val logoutTitleLabel: @Composable () -> Unit = @Composable {
  Text("Выйти из профиля?", style = MobileTypo.display(18, FontWeight.Bold))
}

internal val logoutMessageLabel: @Composable () -> Unit = @Composable {
  Text("Вы сможете быстро вернуться на этом устройстве по биометрии или по номеру и PIN.")
}

/**
 * Shows the same text as logoutCancelLabel but is a separate val, so editing one leaves the other
 * unchanged.
 */
internal val deleteAccountCancelLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Отмена")
}

internal val deleteAccountTitleLabel: @Composable () -> Unit = @Composable {
  Text("Удалить аккаунт?", style = MobileTypo.display(18, FontWeight.Bold))
}

internal val deleteAccountMessageLabel: @Composable () -> Unit = @Composable {
  Text("Бонусный счёт, сохранённые адреса и привязка устройства будут удалены без возможности восстановления.")
}

internal val changePinCloseLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Закрыть")
}

internal val greatLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Отлично")
}
