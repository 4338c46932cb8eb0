/*
 * Bundles one menu section's id, title, optional subtitle, items and combo rules.
 */
package ru.dorlemex.app

data class MenuSectionUi(
    val id: String,
    val title: String,
    val subtitle: String?,
    val items: List<MenuItemDto>,
    val combos: List<ComboRuleDto>,
) {
    companion object {
        const val COMBO_SECTION_ID = "section-combos"
    }
}
