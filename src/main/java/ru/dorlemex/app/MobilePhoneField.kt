/*
 * Draws a bare single-line phone input. Every edit goes through PhoneEntry.edit against the
 * previous value before the caller sees it, so the stored text holds digits only. The XXX
 * XXX-XX-XX grouping is added only when drawing, by PhoneEntry.Mask. The caller owns the value and
 * must store what onValueChange returns.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * The ten digits after "+7" (the caller draws the prefix): edits go through PhoneEntry.edit, so the value holds bare
 * digits, and PhoneEntry.Mask draws them as XXX XXX-XX-XX.
 */
@Composable
fun MobilePhoneField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier = Modifier) {
    val colors = MobilePalette.current
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(PhoneEntry.edit(value, it)) },
        modifier = modifier.fillMaxWidth().padding(start = 8.dp, top = 14.dp, bottom = 14.dp),
        textStyle = MobileTypo.number(16).copy(color = colors.ink),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        visualTransformation = PhoneEntry.Mask,
        singleLine = true,
        decorationBox = { field ->
            Box {
                // The sample number is shown only while the field is empty; the Box draws the
                // field over it.
                if (value.text.isEmpty()) Text("900 000-00-00", color = colors.muted, style = MobileTypo.number(16))
                field()
            }
        },
    )
}
