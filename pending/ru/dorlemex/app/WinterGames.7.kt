package ru.dorlemex.app

/**
 * Requires the online menu; either games or a prize shelf suffices.
 */
fun winterCollectionAvailable(
    inOnlineMenu: Boolean,
    hasGames: Boolean,
    hasPrizeShelf: Boolean,
): Boolean = inOnlineMenu && (hasGames || hasPrizeShelf)
