/*
 * Works out the price of one combo portion. It combines each part's base size price according to
 * the strategy, then adds the modifier totals of all parts.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import java.math.RoundingMode

object PricingCalculator {
    /** Цена одной порции комбо: из цен частей по стратегии + сумма наценок всех частей. */
    fun comboUnitPrice(
        strategy: PricingStrategy,
        fixedPrice: BigDecimal?,
        parts: List<ComboPartSelection>,
    ): BigDecimal {
        // With no parts, no modifiers are added.
        if (parts.isEmpty()) return fixedPrice ?: BigDecimal.ZERO
        val priced = parts.map { it.baseSizePrice }
        val modifiers = parts.fold(BigDecimal.ZERO) { acc, p -> acc + p.modifiersTotal }
        val base = when (strategy) {
            // Without a fixed price, the highest part price is used.
            PricingStrategy.FIXED -> fixedPrice ?: priced.max()
            PricingStrategy.MAX -> priced.maxOrNull() ?: BigDecimal.ZERO
            PricingStrategy.SUM -> priced.fold(BigDecimal.ZERO) { acc, v -> acc + v }
            PricingStrategy.AVG -> {
                val sum = priced.fold(BigDecimal.ZERO) { acc, v -> acc + v }
                // priced is non-empty at this point. Example: 100 and 150.55 give 250.55 / 2 =
                // 125.275, which rounds to 125.28.
                sum.divide(BigDecimal(priced.size), 2, RoundingMode.HALF_UP)
            }
        }
        return base + modifiers
    }
}
