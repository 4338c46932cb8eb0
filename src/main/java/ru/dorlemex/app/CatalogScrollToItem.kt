/*
 * Animates the list to item index target and suspends, so it needs a coroutine.
 */
package ru.dorlemex.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun catalogScrollToItem(listState: LazyListState, target: Int) {
    listState.animateScrollToItem(target)
}
