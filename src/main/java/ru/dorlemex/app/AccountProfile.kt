package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The profile tab. A guest sees sign-in (phone and PIN, or the device when its secret is stored); an account sees its
 * balance, saved addresses, points history and settings. Entering the tab reloads the profile from the server.
 */
@Composable
fun AccountProfile(client: Client, activity: MainActivity) {
    val colors = MobilePalette.current
    val profile = client.profile
    val history = remember { mutableStateOf(emptyList<LoyaltyTransactionDto>()) }
    val historyLoading = remember { mutableStateOf(false) }
    val newStreet = remember { mutableStateOf("") }
    val newCity = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var changingPin by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (client.api.signedIn) client.silent { accountProfileLoad(client) } }
    // The points history follows the account and its balance.
    LaunchedEffect(profile?.id, profile?.loyalty?.balance) {
        if (profile == null) history.value = emptyList()
        else {
            historyLoading.value = true
            client.silent { accountProfileHistoryLoad(client, history, historyLoading) }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (profile == null) {
            item {
                SectionCard("Бонусный счёт") {
                    Text("Войдите, чтобы копить баллы, сохранять адреса и видеть заказы на всех устройствах.", color = colors.muted, style = MobileTypo.text(14))
                    MobilePrimaryButton(onClick = { client.showsLogin = true }, modifier = Modifier.fillMaxWidth(), content = loginByPhoneLabel)
                    if (client.api.canRestoreByDevice) {
                        MobileSecondaryButton(onClick = remember(activity) { AccountProfileBiometricAction(activity) }) { Text("Войти по биометрии") }
                    }
                }
            }
        } else {
            item {
                SectionCard(profile.fullName.nilIfBlank() ?: "Без имени") {
                    profile.phoneNumber?.let { Text(PhoneFormat.display(it), color = colors.muted, style = MobileTypo.number(15)) }
                    profile.email.nilIfBlank()?.let { Text(it, color = colors.muted, style = MobileTypo.text(14)) }
                    val balance = profile.loyalty?.balance ?: profile.loyaltyPoints ?: 0
                    Text("$balance ${Plural.ru(balance, "балл", "балла", "баллов")}", color = colors.ink, style = MobileTypo.number(24))
                    profile.loyalty?.expiring.orEmpty().forEach { batch ->
                        Text(
                            "${batch.points} ${Plural.ru(batch.points, "балл сгорит", "балла сгорят", "баллов сгорят")}" +
                                batch.expiresAt?.let { " ${ServerDate.formatIsoDay(it)}" }.orEmpty(),
                            color = colors.tomato, style = MobileTypo.text(13, FontWeight.Medium),
                        )
                    }
                    profile.loyalty?.regularExpiresAt?.let { Text("Баллы действуют до ${ServerDate.formatIsoDay(it)}", color = colors.muted, style = MobileTypo.text(13)) }
                    profile.skipCall?.let { skip ->
                        Text(
                            if (skip.available) "Заказы без звонка оператора доступны"
                            else "Заказы без звонка — после ${skip.minOrders} выполненных заказов (сейчас ${skip.completedOrders})",
                            color = if (skip.available) colors.basil else colors.muted, style = MobileTypo.text(13),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MobileSecondaryButton(onClick = { editing = true }, modifier = Modifier.weight(1f)) { Text("Изменить имя") }
                        MobileSecondaryButton(onClick = { changingPin = true }, modifier = Modifier.weight(1f)) { Text("Сменить PIN") }
                    }
                }
            }
            item { Text("Сохранённые адреса", Modifier.padding(top = 8.dp), color = colors.ink, style = MobileTypo.display(17)) }
            val addresses = client.addresses
            items(addresses.size, key = { addresses[it].id }, contentType = AddressItemContentType({ null }, addresses)) { index ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        AddressItemContent(addresses, client, colors)(index)
                        Text(addresses[index].city, Modifier.padding(start = 12.dp), color = colors.muted, style = MobileTypo.text(12))
                    }
                    TextButton(onClick = { client.action { deleteSavedAddress(client, addresses[index]) } }) { Text("Удалить", color = colors.danger) }
                }
            }
            item {
                SectionCard("Новый адрес") {
                    MobileTextField(newStreet.value, { newStreet.value = it }, label = "Улица и дом")
                    MobileTextField(newCity.value, { newCity.value = it }, label = "Город")
                    MobilePrimaryButton(
                        onClick = { isSaving.value = true; client.action { saveNewAddress(client, newStreet, newCity, isSaving) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = newStreet.value.isNotBlank() && newCity.value.isNotBlank(),
                        loading = isSaving.value,
                    ) { Text("Сохранить адрес") }
                }
            }
            item { Text("История баллов", Modifier.padding(top = 8.dp), color = colors.ink, style = MobileTypo.display(17)) }
            if (history.value.isEmpty()) item { Text(if (historyLoading.value) "Загружаем…" else "Пока нет начислений", color = colors.muted) }
            items(history.value.size, key = { "tx" + history.value[it].id }) { index ->
                val tx = history.value[index]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tx.description ?: tx.type, color = colors.ink, style = MobileTypo.text(14, FontWeight.Medium))
                        ServerDate.parse(tx.createdAt)?.let { Text(ServerDate.shortDayTime(it), color = colors.muted, style = MobileTypo.text(12)) }
                    }
                    Text(
                        (if (tx.isPositive) "+" else "−") + tx.points,
                        color = if (tx.isPositive) colors.basil else colors.tomato, style = MobileTypo.number(16),
                    )
                }
            }
            item {
                SectionCard("Настройки") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Акции в уведомлениях", Modifier.weight(1f), color = colors.ink)
                        Switch(checked = client.promoEnabled, onCheckedChange = { on ->
                            client.promoEnabled = on
                            client.cache.edit().putBoolean("promoPush", on).apply()
                            client.action { accountPromoPushRegister(client) }
                        })
                    }
                    MobileSecondaryButton(onClick = { activity.notifications() }) { Text("Включить уведомления") }
                    MobileSecondaryButton(onClick = remember(activity) { AccountProfilePrivacyAction(activity) }) { Text("Политика конфиденциальности") }
                    MobileSecondaryButton(onClick = { confirmLogout = true }) { Text("Выйти из профиля") }
                    TextButton(onClick = { confirmDelete = true }) { Text("Удалить аккаунт", color = colors.danger) }
                }
            }
        }
    }
    if (editing && profile != null) EditProfileSheet(client, profile) { editing = false }
    if (changingPin) ChangePinSheet(client) { changingPin = false }
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        confirmButton = { TextButton(onClick = { confirmLogout = false; client.action { accountProfileLogout(client) } }) { Text("Выйти") } },
        dismissButton = { TextButton(onClick = { confirmLogout = false }, content = logoutCancelLabel) },
        title = logoutTitleLabel,
        text = logoutMessageLabel,
    )
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = { confirmDelete = false; client.action { accountProfileDelete(client) } }) { Text("Удалить", color = colors.danger) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }, content = deleteAccountCancelLabel) },
        title = deleteAccountTitleLabel,
        text = deleteAccountMessageLabel,
    )
}

@Composable
private fun EditProfileSheet(client: Client, profile: CustomerProfileDto, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf(profile.fullName.orEmpty()) }
    val email = remember { mutableStateOf(profile.email.orEmpty()) }
    val isBusy = remember { mutableStateOf(false) }
    AppBottomSheet(title = "Имя и e-mail", onDismiss = onDismiss) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            MobileTextField(name.value, { name.value = it }, label = "Имя")
            MobileTextField(email.value, { email.value = it }, label = "E-mail", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            MobilePrimaryButton(
                onClick = { isBusy.value = true; client.action { editProfileSubmit(client, onDismiss, name, email, isBusy) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.value.isNotBlank(),
                loading = isBusy.value,
            ) { Text("Сохранить") }
        }
    }
}

@Composable
private fun ChangePinSheet(client: Client, onDismiss: () -> Unit) {
    val colors = MobilePalette.current
    val currentPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val isBusy = remember { mutableStateOf(false) }
    val digits = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    AppBottomSheet(title = "Смена PIN", onDismiss = onDismiss) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            MobileTextField(currentPin.value, { currentPin.value = it }, label = "Текущий PIN", keyboardOptions = digits)
            MobileTextField(newPin.value, { newPin.value = it }, label = "Новый PIN", keyboardOptions = digits)
            errorText.value?.let { Text(it, color = colors.danger, style = MobileTypo.text(14, FontWeight.Medium)) }
            MobilePrimaryButton(
                onClick = {
                    isBusy.value = true
                    errorText.value = null
                    client.action { changePinSubmit(client, onDismiss, currentPin, newPin, errorText, isBusy) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = currentPin.value.isNotBlank() && newPin.value.isNotBlank(),
                loading = isBusy.value,
            ) { Text("Сменить PIN") }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally), content = changePinCloseLabel)
        }
    }
}
