/*
 * Checks under Robolectric that MainActivity starts, loads menu sections and can scroll to a known
 * dish.
 */
package ru.dorlemex.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheStandInsMenu() {
        // The catalog's first screen is banners and strips: the dish is a scroll further down.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Меню")).fetchSemanticsNodes(); compose.activity.client.sections.isNotEmpty() }
        // performScrollToNode fails if Маргарита is never found, and that failure is the test's
        // assertion.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Маргарита"))
    }
}
