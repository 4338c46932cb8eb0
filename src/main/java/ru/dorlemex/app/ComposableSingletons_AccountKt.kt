package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Every value here is built once, when the object is first used, so each getter returns the same
 * lambda instance on every call. The properties are private and are never reassigned here.
 */
object `ComposableSingletons$AccountKt` {
  /**
   * Entries typed RowScope.() -> Unit can only be passed where the content runs in a RowScope. The
   * plain () -> Unit entries fit any composable slot.
   */
  private var lambda221442562: @Composable RowScope.() -> Unit =
      {
        Text("Открыть меню")
      }

  private var lambda450634576: @Composable RowScope.() -> Unit =
      {
        Text("ОК")
      }

  /**
   * This heading and the two further down share display(18, FontWeight.Bold), so change all three
   * together to keep them matching.
   */
  private var lambda1277604757: @Composable () -> Unit =
      {
        Text(
            "Повтор заказа",
            style = MobileTypo.display(
              18,
              FontWeight.Bold
            )
        )
      }

  private var lambda479342841: @Composable RowScope.() -> Unit =
      {
        Text("Получить PIN к бонусному счёту", style = MobileTypo.display(14,
            FontWeight.Bold))
      }

  private var lambda829710695: @Composable RowScope.() -> Unit =
      {
        Text("Отказаться")
      }

  private var lambda111698020: @Composable RowScope.() -> Unit =
      {
        Text("Войти по номеру и PIN")
      }

  private var lambda783148838: @Composable () -> Unit =
      {
        Text(
            "Выйти из профиля?",
            style = MobileTypo.display(
              18,
              FontWeight.Bold
            )
        )
      }

  private var lambda1859702247: @Composable () -> Unit =
      {
        Text("Вы сможете быстро вернуться на этом устройстве по биометрии или по номеру и PIN.")
      }

  private var lambda428631839: @Composable RowScope.() -> Unit =
      {
        Text("Отмена")
      }

  private var lambda1683559055: @Composable () -> Unit =
      {
        Text(
            "Удалить аккаунт?",
            style = MobileTypo.display(
              18,
              FontWeight.Bold
            )
        )
      }

  private var lambda1164266768: @Composable () -> Unit =
      {
        Text("Бонусный счёт, сохранённые адреса и привязка устройства будут удалены без возможности восстановления.")
      }

  /**
   * This is a separate instance from lambda428631839 with the same text, so changing one leaves
   * the other as is.
   */
  private var lambda1098465674: @Composable RowScope.() -> Unit =
      {
        Text("Отмена")
      }

  private var lambda1366295361: @Composable RowScope.() -> Unit =
      {
        Text("Закрыть")
      }

  private var lambda2067710258: @Composable RowScope.() -> Unit =
      {
        Text("Отлично")
      }

  /**
   * A getter with "_" before the digits reads the property with the same digits and no "_". For
   * example, this one returns lambda1277604757.
   */
  fun `getLambda$_1277604757$app`(): @Composable () -> Unit = lambda1277604757

  fun `getLambda$783148838$app`(): @Composable () -> Unit = lambda783148838

  fun `getLambda$1859702247$app`(): @Composable () -> Unit = lambda1859702247

  fun `getLambda$1683559055$app`(): @Composable () -> Unit = lambda1683559055

  fun `getLambda$1164266768$app`(): @Composable () -> Unit = lambda1164266768

  fun `getLambda$_111698020$app`(): @Composable RowScope.() -> Unit = lambda111698020

  fun `getLambda$_2067710258$app`(): @Composable RowScope.() -> Unit = lambda2067710258

  fun `getLambda$_428631839$app`(): @Composable RowScope.() -> Unit = lambda428631839

  fun `getLambda$_479342841$app`(): @Composable RowScope.() -> Unit = lambda479342841

  fun `getLambda$_829710695$app`(): @Composable RowScope.() -> Unit = lambda829710695

  fun `getLambda$1098465674$app`(): @Composable RowScope.() -> Unit = lambda1098465674

  fun `getLambda$1366295361$app`(): @Composable RowScope.() -> Unit = lambda1366295361

  fun `getLambda$221442562$app`(): @Composable RowScope.() -> Unit = lambda221442562

  fun `getLambda$450634576$app`(): @Composable RowScope.() -> Unit = lambda450634576
}
