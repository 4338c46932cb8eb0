package ru.dorlemex.app

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** The ten digits after +7, kept bare by PhoneEntry and drawn with its mask. */
@Composable
fun MobilePhoneField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier = Modifier) {
    val colors = MobilePalette.current
    BasicTextField(
        value = value,
        onValueChange = { next -> onValueChange(PhoneEntry.edit(value, next)) },
        modifier = modifier.fillMaxWidth().padding(start = 8.dp, top = 16.dp, bottom = 16.dp),
        textStyle = MobileTypo.number(16).copy(color = colors.ink),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        visualTransformation = PhoneEntry.Mask,
        decorationBox = { field -> if (value.text.isEmpty()) Text("Телефон", color = colors.muted, style = MobileTypo.text(16)); field() },
    )
}
