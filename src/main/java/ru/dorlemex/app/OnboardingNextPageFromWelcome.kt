/*
 * Animates the onboarding pager to the page after the given one and suspends until it settles, so
 * 0 leads to 1.
 */
package ru.dorlemex.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
suspend fun onboardingNextPageFromWelcome(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page + 1)
}
