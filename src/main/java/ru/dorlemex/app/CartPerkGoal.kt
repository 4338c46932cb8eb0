package ru.dorlemex.app

import java.math.BigDecimal

/**
 * Одна ступень стимула/поощрения в корзине.
 * [unreached] строит текст для суммы-недобора, [reached] — когда порог взят.
 */
internal data class CartPerkGoal(
    val kind: CartPerkHint.Kind,
    val threshold: BigDecimal,
    val unreached: (remaining: BigDecimal) -> String,
    val reached: String,
)
