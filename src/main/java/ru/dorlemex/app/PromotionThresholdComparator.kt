/*
 * Sorts promotions by ascending threshold, where a null threshold counts as zero and BigDecimal
 * comparison ignores scale, so 2.0 equals 2.00.
 */
package ru.dorlemex.app

import java.math.BigDecimal

/** Возрастание порога акции (пустой — 0). */
internal object PromotionThresholdComparator : Comparator<MenuPromotionDto> {
    override fun compare(a: MenuPromotionDto, b: MenuPromotionDto) =
        compareValues(a.threshold ?: BigDecimal.ZERO, b.threshold ?: BigDecimal.ZERO)
}
