/*
 * Holds a named group of menu modifiers and totals how many are picked.
 */
package ru.dorlemex.app

internal data class ModifierGroupUi(
    val id: String,
    val name: String,
    val modifiers: List<MenuModifierDto>,
) {
    /**
     * Ids missing from counts add zero and negative counts are clamped to zero, so {a=2, b=-1}
     * gives 2.
     */
    fun pickedCount(counts: Map<String, Int>): Int = modifiers.sumOf { (counts[it.id] ?: 0).coerceAtLeast(0) }
}
