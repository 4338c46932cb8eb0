/*
 * Reduces free-form phone input to ten national digits, then renders them as "+7" display text,
 * local text or a compact "+7" string. Every formatter except dialUri calls extractTenDigits
 * first, so punctuation and a leading 7/8 give the same output.
 */
package ru.dorlemex.app

/** Российский номер +7 (10 цифр), формат отображения +7 XXX XXX-XX-XX. */
object PhoneFormat {
    /** Из ввода вытаскивает ровно 10 цифр основного номера (без ведущей 7/8). */
    fun extractTenDigits(raw: String): String {
        val all = raw.filter { it.isDigit() }.let {
            // The leading 7 or 8 is dropped only when there are 11 or more digits: "89161234567"
            // becomes "9161234567", but a 10-digit "8916123456" stays whole.
            if (it.length >= 11 && (it.startsWith("7") || it.startsWith("8"))) it.drop(1) else it
        }
        // Input longer than ten digits is truncated.
        return all.take(10)
    }

    /** Отображение: +7 XXX XXX-XX-XX */
    fun display(digits: String): String {
        val d = extractTenDigits(digits)
        if (d.isEmpty()) return "+7"
        return buildString {
            append("+7 ")
            append(d.take(3))
            if (d.length > 3) {
                append(' ')
                // minOf bounds each slice, so partial input formats progressively: "91612" becomes
                // "+7 916 12".
                append(d.substring(3, minOf(6, d.length)))
            }
            if (d.length > 6) {
                append('-')
                append(d.substring(6, minOf(8, d.length)))
            }
            if (d.length > 8) {
                append('-')
                append(d.substring(8, minOf(10, d.length)))
            }
        }
    }

    /** Только 10 цифр в формате XXX XXX-XX-XX — без кода страны. */
    fun displayLocal(digits: String): String {
        val d = extractTenDigits(digits)
        if (d.isEmpty()) return ""
        return buildString {
            append(d.take(3))
            if (d.length > 3) {
                append(' ')
                append(d.substring(3, minOf(6, d.length)))
            }
            if (d.length > 6) {
                append('-')
                append(d.substring(6, minOf(8, d.length)))
            }
            if (d.length > 8) {
                append('-')
                append(d.substring(8, minOf(10, d.length)))
            }
        }
    }

    fun e164(digits: String) = "+7" + extractTenDigits(digits)

    /**
     * Does not normalize: it only strips everything except digits and '+'.
     */
    fun dialUri(phone: String): String =
        "tel:" + phone.filter { it.isDigit() || it == '+' }
}
