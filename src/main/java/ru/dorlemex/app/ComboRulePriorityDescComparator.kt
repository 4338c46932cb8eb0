/*
 * Orders combo rules by descending priority: swapping the arguments puts priority 5 before 2.
 */
package ru.dorlemex.app

private class ComboRulePriorityDescComparator : Comparator<ComboRuleDto> {
    override fun compare(a: ComboRuleDto, b: ComboRuleDto): Int = compareValues(b.priority, a.priority)
}
