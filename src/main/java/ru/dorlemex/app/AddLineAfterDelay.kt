/*
 * Adds a cart line, waiting 90 ms first unless reduceMotion is set.
 */
package ru.dorlemex.app

import kotlinx.coroutines.delay

internal suspend fun addLineAfterDelay(
    reduceMotion: Boolean,
    onAdd: (CartLine) -> Unit,
    line: CartLine,
) {
    if (!reduceMotion) {
        delay(90L)
    }
    onAdd(line)
}
