/*
 * Suspends while the onboarding pager animates one page forward from the given page, so page 1
 * goes to 2.
 */
package ru.dorlemex.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
suspend fun onboardingNextPageAfterNotifications(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page + 1)
}
