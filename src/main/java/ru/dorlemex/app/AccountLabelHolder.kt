package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Every value here is built once, when the object is first used, so each getter returns the same
 * lambda instance on every call. The properties are private and are never reassigned here.
 */
object AccountLabelHolder {
  /**
   * Entries typed RowScope.() -> Unit can only be passed where the content runs in a RowScope. The
   * plain () -> Unit entries fit any composable slot.
   */
  private var openMenuLabel: @Composable RowScope.() -> Unit =
      {
        Text("Открыть меню")
      }

  private var dialogOkLabel: @Composable RowScope.() -> Unit =
      {
        Text("ОК")
      }

  /**
   * This heading and the two further down share display(18, FontWeight.Bold), so change all three
   * together to keep them matching.
   */
  private var repeatOrderTitleLabel: @Composable () -> Unit =
      {
        Text(
            "Повтор заказа",
            style = MobileTypo.display(
              18,
              FontWeight.Bold
            )
        )
      }

  private var requestBonusPinLabel: @Composable RowScope.() -> Unit =
      {
        Text("Получить PIN к бонусному счёту", style = MobileTypo.display(14,
            FontWeight.Bold))
      }

  private var declineLabel: @Composable RowScope.() -> Unit =
      {
        Text("Отказаться")
      }

  private var loginByPhoneLabel: @Composable RowScope.() -> Unit =
      {
        Text("Войти по номеру и PIN")
      }

  private var logoutTitleLabel: @Composable () -> Unit =
      {
        Text(
            "Выйти из профиля?",
            style = MobileTypo.display(
              18,
              FontWeight.Bold
            )
        )
      }

  private var logoutMessageLabel: @Composable () -> Unit =
      {
        Text("Вы сможете быстро вернуться на этом устройстве по биометрии или по номеру и PIN.")
      }

  private var logoutCancelLabel: @Composable RowScope.() -> Unit =
      {
        Text("Отмена")
      }

  private var deleteAccountTitleLabel: @Composable () -> Unit =
      {
        Text(
            "Удалить аккаунт?",
            style = MobileTypo.display(
              18,
              FontWeight.Bold
            )
        )
      }

  private var deleteAccountMessageLabel: @Composable () -> Unit =
      {
        Text("Бонусный счёт, сохранённые адреса и привязка устройства будут удалены без возможности восстановления.")
      }

  /**
   * This is a separate instance from logoutCancelLabel with the same text, so changing one leaves
   * the other as is.
   */
  private var deleteAccountCancelLabel: @Composable RowScope.() -> Unit =
      {
        Text("Отмена")
      }

  private var changePinCloseLabel: @Composable RowScope.() -> Unit =
      {
        Text("Закрыть")
      }

  private var greatLabel: @Composable RowScope.() -> Unit =
      {
        Text("Отлично")
      }

  fun getRepeatOrderTitleLabel(): @Composable () -> Unit = repeatOrderTitleLabel

  fun getLogoutTitleLabel(): @Composable () -> Unit = logoutTitleLabel

  fun getLogoutMessageLabel(): @Composable () -> Unit = logoutMessageLabel

  fun getDeleteAccountTitleLabel(): @Composable () -> Unit = deleteAccountTitleLabel

  fun getDeleteAccountMessageLabel(): @Composable () -> Unit = deleteAccountMessageLabel

  fun getLoginByPhoneLabel(): @Composable RowScope.() -> Unit = loginByPhoneLabel

  fun getGreatLabel(): @Composable RowScope.() -> Unit = greatLabel

  fun getLogoutCancelLabel(): @Composable RowScope.() -> Unit = logoutCancelLabel

  fun getRequestBonusPinLabel(): @Composable RowScope.() -> Unit = requestBonusPinLabel

  fun getDeclineLabel(): @Composable RowScope.() -> Unit = declineLabel

  fun getDeleteAccountCancelLabel(): @Composable RowScope.() -> Unit = deleteAccountCancelLabel

  fun getChangePinCloseLabel(): @Composable RowScope.() -> Unit = changePinCloseLabel

  fun getOpenMenuLabel(): @Composable RowScope.() -> Unit = openMenuLabel

  fun getDialogOkLabel(): @Composable RowScope.() -> Unit = dialogOkLabel
}
