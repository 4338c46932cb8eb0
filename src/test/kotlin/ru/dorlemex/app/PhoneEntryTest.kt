package ru.dorlemex.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** The phone the login sheet sends: what the field keeps, how it is drawn, and the number made of it. */
class PhoneEntryTest {
    @Test
    fun aPastedFullNumberLosesItsCountryPrefixAndIsSentAsE164() {
        val pasted = PhoneEntry.edit(TextFieldValue(""), TextFieldValue("8 (912) 000-09-01", TextRange(17)))
        assertEquals(TextFieldValue("9120000901", TextRange(10)), pasted)
        assertEquals("+79120000901", PhoneFormat.e164(pasted.text))
        assertEquals("+7 912 000-09-01", PhoneFormat.display(pasted.text))
        // An eleventh digit typed at the end is refused.
        assertEquals(pasted, PhoneEntry.edit(pasted, TextFieldValue("91200009011", TextRange(11))))
    }

    @Test
    fun theMaskMapsCursorsAcrossItsSeparators() {
        val shown = PhoneEntry.Mask.filter(AnnotatedString("9120009"))
        assertEquals("912 000-9", shown.text.text)
        assertEquals(9, shown.offsetMapping.originalToTransformed(7))
        assertEquals(3, shown.offsetMapping.transformedToOriginal(4))
        assertEquals(6, shown.offsetMapping.transformedToOriginal(7))
    }
}
