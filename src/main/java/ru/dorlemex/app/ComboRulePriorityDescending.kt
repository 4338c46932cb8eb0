/*
 * Puts combo rules with higher priority ahead of lower ones.
 */
package ru.dorlemex.app

/** Приоритет комбо-правил по убыванию. */
internal object ComboRulePriorityDescending : Comparator<ComboRuleDto> {
    override fun compare(a: ComboRuleDto, b: ComboRuleDto) =
        compareValues(b.priority, a.priority)
}
