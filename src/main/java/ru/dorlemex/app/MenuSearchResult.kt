/*
 * Result of a menu search: matched targets, an optional corrected query and sold-out entries.
 */
package ru.dorlemex.app

data class MenuSearchResult(
    val hits: List<MenuSearchTarget> = emptyList(),
    val correctedQuery: String? = null,
    val soldOut: List<String> = emptyList()
)
