/*
 * A suspending effect that animates listState to the item at index target and returns only after
 * the animated scroll completes.
 */
package ru.dorlemex.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToItemEffect(
    private val listState: LazyListState,
    private val target: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(target)
    }
}
