package ru.dorlemex.app

import java.math.BigDecimal

/**
 * Nutrition figures are shown rounded to one decimal with trailing zeros
 * stripped and a comma as the decimal separator ("28", "12,4").
 */
internal object NutritionFormat {

    /**
     * toPlainString keeps 100.0 as "100" instead of the "1E+2" that stripTrailingZeros alone would
     * print; 12.40 becomes "12,4".
     */
    fun format(value: BigDecimal): String =
        value.roundedTo(1).stripTrailingZeros().toPlainString().replace('.', ',')
}
