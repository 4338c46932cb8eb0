/*
 * Keeps a phone field's stored value to at most ten local digits and shows them through a
 * formatting mask. On each change, edit strips non-digits and drops a leading 7 or 8 from an
 * eleven-digit number entered while the whole previous text was selected. It also rejects anything
 * still longer than ten digits. Mask renders the stored digits via PhoneFormat.displayLocal and
 * maps cursor positions between the raw digits and the formatted text.
 */
package ru.dorlemex.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object PhoneEntry {
    fun edit(previous: TextFieldValue, proposed: TextFieldValue): TextFieldValue {
        val typed = proposed.text
        val digits = buildString {
            typed.forEach { character ->
                if (character in '0'..'9') append(character)
            }
        }
        // A full number pasted over the whole field loses its leading 7/8 country prefix.
        val prefixLength = if (
            previous.selection.length == previous.text.length &&
            digits.length == 11 &&
            digits.first() in "78"
        ) 1 else 0
        val body = digits.drop(prefixLength)
        // Returning the previous value means an eleventh digit is simply ignored rather than
        // truncated.
        if (body.length > 10) return previous
        // Input that is already digits only is passed through as is, keeping its own selection and
        // composition.
        if (body == typed) return proposed

        // Maps a cursor in the typed text to the number of digits before it, minus the dropped
        // prefix. Pasting +7 (912) 345-67-89 with the cursor at the end gives 11 − 1 = 10.
        fun offset(value: Int): Int =
            typed.take(value).count { it in '0'..'9' }
                .minus(prefixLength)
                .coerceIn(0, body.length)

        return TextFieldValue(
            text = body,
            selection = TextRange(offset(proposed.selection.start), offset(proposed.selection.end)),
        )
    }

    object Mask : VisualTransformation {
        override fun filter(text: AnnotatedString): TransformedText {
            val formatted = PhoneFormat.displayLocal(text.text)
            // original[n] is the formatted position after the n-th digit,
            // transformed[p] is the number of digits before formatted position p.
            val original = IntArray(text.length + 1)
            val transformed = IntArray(formatted.length + 1)
            var digits = 0
            // Every formatted position records the digits seen so far, so a cursor on a separator
            // maps back to the digit before it.
            formatted.forEachIndexed { index, character ->
                if (character in '0'..'9') {
                    digits += 1
                    original[digits] = index + 1
                }
                transformed[index + 1] = digits
            }
            return TransformedText(
                text = AnnotatedString(formatted),
                offsetMapping = object : OffsetMapping {
                    override fun originalToTransformed(offset: Int): Int = original[offset]
                    override fun transformedToOriginal(offset: Int): Int = transformed[offset]
                },
            )
        }
    }
}
