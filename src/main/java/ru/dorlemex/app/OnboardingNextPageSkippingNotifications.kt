/*
 * Moves the onboarding pager forward one page with animation and suspends until done, so page 2
 * becomes 3.
 */
package ru.dorlemex.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
suspend fun onboardingNextPageSkippingNotifications(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page + 1)
}
