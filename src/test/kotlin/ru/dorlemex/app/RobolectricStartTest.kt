/*
 * Checks under Robolectric that the app's string and drawable resources load through the ids in
 * the generated R class.
 */
package ru.dorlemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RobolectricStartTest {
    @Test
    fun appResourcesResolveAtTheIdsOfRJava() {
        val app = RuntimeEnvironment.getApplication()
        // project_id must resolve to this exact text, so a mismatched resource table fails here.
        assertEquals("placeholder-project", app.getString(R.string.project_id))
        assertNotNull(app.getDrawable(R.drawable.ic_menu))
    }
}
