/*
 * Orders cart perk goals by threshold, smallest first, using BigDecimal comparison.
 */
package ru.dorlemex.app

/** Порог стимула по возрастанию. */
internal object GoalThresholdAscending : Comparator<CartPerkGoal> {
    override fun compare(a: CartPerkGoal, b: CartPerkGoal) =
        compareValues(a.threshold, b.threshold)
}
