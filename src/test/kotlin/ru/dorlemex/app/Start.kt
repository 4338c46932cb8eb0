/*
 * Drives MainActivity in a Compose test rule until the catalog is composed, then dumps the UI.
 * Both waits poll the menu that the activity's client holds.
 */
package ru.dorlemex.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (tools/start.sh): MainActivity under Robolectric against the stand-in; once the catalog is
 * on screen, prints the Compose semantics tree and, in native graphics mode, saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Waits up to 30 s for the client's menu to load, since the next wait needs item names to
        // match.
        compose.waitUntil(30_000) { compose.activity.client.menu.isNotEmpty() }
        // Loaded data is not enough: this waits up to 5 s until some menu item's name appears in a
        // semantics node.
        compose.waitUntil(5_000) { compose.activity.client.menu.any { compose.onAllNodes(hasText(it.name, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
        // Int.MAX_VALUE as the depth prints the whole unmerged tree without cutting it off.
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        // The screenshot is taken only when the system property selects native graphics.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            File("target/start.png").outputStream().use {
                // PNG is lossless, so the quality argument 100 has no effect.
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("screenshot: target/start.png")
        }
    }
}
