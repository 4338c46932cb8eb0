/*
 * Animates the pager to page idx and suspends, so it needs a coroutine.
 */
package ru.dorlemex.app

import androidx.compose.foundation.pager.PagerState

suspend fun bannersCarouselScrollToPage(state: PagerState, idx: Int) {
    state.animateScrollToPage(idx)
}
