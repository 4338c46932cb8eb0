/*
 * Animates the banner pager to the given page, suspending until the scroll finishes.
 */
package ru.dorlemex.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollBannerToPage(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
