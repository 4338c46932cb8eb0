/*
 * Passes line to onAdd from a suspending scope block, first waiting 90 ms unless reduceMotion is
 * true.
 */
package ru.dorlemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class DelayedAdd(
    private val reduceMotion: Boolean,
    private val onAdd: (CartLine) -> Unit,
    private val line: CartLine,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!reduceMotion) delay(90)
        onAdd(line)
    }
}
