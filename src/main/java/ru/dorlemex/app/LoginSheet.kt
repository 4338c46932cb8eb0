/*
 * Shows the bonus-account sign-in sheet: a +7 phone field, a PIN field, an error line and a submit
 * button. The phone field keeps a TextFieldValue for the cursor, and phoneDigits mirrors its text
 * as a plain string for the button check. On submit the sheet marks itself busy, clears the old
 * error and hands its state holders and dismiss to loginSubmit through client.action. Whatever
 * that call writes back into errorText and isBusy appears on the next recomposition.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** Sign-in by phone and PIN (Client.showsLogin); a new number makes a new account. A failure keeps the sheet open. */
@Composable
fun LoginSheet(client: Client) {
    val colors = MobilePalette.current
    // MobilePhoneField passes this value through PhoneEntry.edit, so its text holds the bare
    // digits without the prefix.
    val phone = remember { mutableStateOf(TextFieldValue()) }
    val phoneDigits = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val isBusy = remember { mutableStateOf(false) }
    val dismiss = { client.showsLogin = false }
    AppBottomSheet(title = "Бонусный счёт", onDismiss = dismiss) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Войдите по номеру телефона и PIN. Для нового номера счёт откроется с этим PIN.", color = colors.muted, style = MobileTypo.text(14))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.paper).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("+7", color = colors.ink, style = MobileTypo.number(16, FontWeight.Bold))
                // Both holders are updated together, so phoneDigits always matches the field text.
                MobilePhoneField(phone.value, { phone.value = it; phoneDigits.value = it.text })
            }
            MobileTextField(
                value = pin.value,
                onValueChange = { pin.value = it },
                label = "PIN-код",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            errorText.value?.let { Text(it, color = colors.danger, style = MobileTypo.text(14, FontWeight.Medium)) }
            MobilePrimaryButton(
                onClick = {
                    isBusy.value = true
                    errorText.value = null
                    client.action { loginSubmit(client, dismiss, phoneDigits, pin, errorText, isBusy) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = phoneDigits.value.length == 10 && pin.value.isNotBlank(),
                loading = isBusy.value,
            ) { Text("Войти") }
        }
    }
}
