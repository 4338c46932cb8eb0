package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each top-level val is built once and reused, so a slot receives the same instance on every
 * recomposition. The RowScope receiver means it is content for a Row-based slot, such as a button.
 */
internal val lambda_221442562: @Composable RowScope.() -> Unit = @Composable {
  Text("Открыть меню")
}

internal val lambda_minus1277604757: @Composable () -> Unit = @Composable {
  Text("Повтор заказа", style = MobileTypo.display(18, FontWeight.Bold))
}

internal val lambda_450634576: @Composable RowScope.() -> Unit = @Composable {
  Text("ОК")
}

internal val lambda_minus479342841: @Composable RowScope.() -> Unit = @Composable {
  Text("Получить PIN к бонусному счёту", style = MobileTypo.display(14, FontWeight.Bold))
}

internal val lambda_minus829710695: @Composable RowScope.() -> Unit = @Composable {
  Text("Отказаться")
}

internal val lambda_minus111698020: @Composable RowScope.() -> Unit = @Composable {
  Text("Войти по номеру и PIN")
}

/**
 * One of two separate "Отмена" labels in this file; editing one leaves the other unchanged.
 */
internal val lambda_minus428631839: @Composable RowScope.() -> Unit = @Composable {
  Text("Отмена")
}

/**
 * Title paired with the body below for the logout confirmation.
 */
internal val lambda_783148838: @Composable () -> Unit = @Composable {
  Text("Выйти из профиля?", style = MobileTypo.display(18, FontWeight.Bold))
}

internal val lambda_1859702247: @Composable () -> Unit = @Composable {
  Text("Вы сможете быстро вернуться на этом устройстве по биометрии или по номеру и PIN.")
}

internal val lambda_1098465674: @Composable RowScope.() -> Unit = @Composable {
  Text("Отмена")
}

internal val lambda_1683559055: @Composable () -> Unit = @Composable {
  Text("Удалить аккаунт?", style = MobileTypo.display(18, FontWeight.Bold))
}

/**
 * Only displays the warning; nothing is deleted here.
 */
internal val lambda_1164266768: @Composable () -> Unit = @Composable {
  Text("Бонусный счёт, сохранённые адреса и привязка устройства будут удалены без возможности восстановления.")
}

internal val lambda_minus1782131422: @Composable RowScope.() -> Unit = @Composable {
  Text("Закрыть")
}

internal val lambda_1532610031: @Composable RowScope.() -> Unit = @Composable {
  Text("Отлично")
}
