package ru.dorlemex.app

import java.math.BigDecimal

/** Money formatting shared by the UI. */
internal object MoneyFormat {

    /** Discount amount as its magnitude with a leading minus sign. */
    fun discount(value: BigDecimal): String {
        // The input's sign is ignored, so -150 and 150 format the same.
        val magnitude = if (value.signum() < 0) value.negate() else value
        // The sign is the typographic minus character, not an ASCII hyphen.
        return "${'−'}${magnitude.rub}"
    }
}
