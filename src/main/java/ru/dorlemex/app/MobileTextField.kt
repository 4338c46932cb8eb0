/*
 * Wraps Material 3 OutlinedTextField in the app's look: always full width, size-16 body text, a 14
 * dp rounded outline and a paper fill whether focused or not. Only the border colour follows
 * focus, going from line to ultramarine. The text is held by the caller: value comes in and each
 * edit goes out through onValueChange, so the field shows a change only once the caller passes the
 * new text back.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The app's text input: a rounded outlined field with an optional floating [label] and [placeholder]. */
@Composable
fun MobileTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val colors = MobilePalette.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = MobileTypo.text(16),
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = colors.muted) } },
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = colors.paper,
            unfocusedContainerColor = colors.paper,
            focusedBorderColor = colors.ultramarine,
            unfocusedBorderColor = colors.line,
        ),
    )
}
