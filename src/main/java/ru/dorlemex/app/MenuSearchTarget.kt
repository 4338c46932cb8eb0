/*
 * Puts menu items and combo rules under one sealed search-hit type, so a when over both subtypes
 * is exhaustive.
 */
package ru.dorlemex.app

sealed interface MenuSearchTarget {
    /**
     * The "item-" and "combo-" prefixes keep an item and a combo with equal ids from sharing a
     * key.
     */
    val key: String

    data class Item(val item: MenuItemDto) : MenuSearchTarget {
        override val key: String
            get() = "item-${item.id}"
    }

    data class Combo(val rule: ComboRuleDto) : MenuSearchTarget {
        override val key: String
            get() = "combo-${rule.id}"
    }
}
