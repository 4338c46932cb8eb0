package ru.dorlemex.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToItemEffect(
    listState: LazyListState,
    target: Int,
) : suspend (CoroutineScope) -> Unit {
private val listState = listState
    private val target = target

    /**
     * The scope argument is unused. This suspends until the scroll animation ends or is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(target)
    }
}
