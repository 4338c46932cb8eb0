/*
 * Declares a fixed set of symbol keys that carry no data of their own.
 */
package ru.dorlemex.app

/**
 * Reordering or inserting constants shifts their ordinal values.
 */
enum class AppSymbol {
    PLUS, MINUS, TRASH, CLOSE, CHEVRON_RIGHT, CHEVRON_DOWN,
    SEARCH, STOREFRONT, FLAME, CROWN, GIFT, STAR, STAR_OUTLINE,
    CHECK, CHECK_CIRCLE, LOCK, LOCK_OPEN, SWAP, DICE, SPARKLE, INFO, WARNING,
    TRUCK, PHONE, CLOCK, PIN, KEY, BELL, LOGOUT, CARD, CASH, COPY, REFRESH, TAG,
    HALF_PIZZA, FORK_KNIFE, LEAF, HEART, ARROWS_VERTICAL,
    SHIELD, USER,
}
