/*
 * Tests push messages and tokens, deep links, connectivity, forced update and onboarding on a
 * running MainActivity under Robolectric. The before rule runs ahead of the compose rule, so it
 * can clear the onboarding flag and raise the backend's minimum version before the activity
 * starts, restoring the old minimum afterwards. standIn sends plain HTTP to StandIn.base and
 * returns the reply's "object" field; tests use it both to change backend config and to read what
 * the app registered. open hands an intent to the live activity through onNewIntent, and until
 * waits with the main looper running.
 */
package ru.dorlemex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 12–15: push token and messages, taps and links, connectivity, forced update, onboarding. */
@RunWith(RobolectricTestRunner::class)
class PushAndLinksTest {
    /** Before the activity starts: a first start for the onboarding test, a newer minimum version for the update test. */
    @get:Rule(order = 0)
    val before = TestRule { base, description ->
        object : Statement() {
            // Runs for every test; only two test names change state.
            override fun evaluate() {
                val update = description.methodName == "newerMinimumVersionBlocksTheApp"
                // commit() removes the flag synchronously, before the activity starts and reads
                // it.
                if (description.methodName == "onboardingRunsUntilItsFlagIsSet") ApplicationProvider.getApplicationContext<Context>()
                    .getSharedPreferences("customer_cache", Context.MODE_PRIVATE).edit().remove("onboarded").commit()
                // The current minimum is read on every run so the update test can put it back.
                val minimum = standIn("GET", "client/app-config")["minAndroidVersion"]!!.jsonPrimitive.content
                if (update) standIn("PUT", "client/app-config", """{"minAndroidVersion":"9.0.0"}""")
                // The finally block restores the minimum even when the test fails.
                try { base.evaluate() } finally { if (update) standIn("PUT", "client/app-config", """{"minAndroidVersion":"$minimum"}""") }
            }
        }
    }

    /**
     * Order 1 makes the activity start only after the before rule has run.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val client get() = compose.activity.client

    /** Delivers the intent as onNewIntent; the start intent is put back, by which ActivityScenario finds the activity to close. */
    private fun open(intent: Intent) = compose.runOnUiThread {
        val start = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        compose.activity.intent = start
    }

    /** Waits with the main looper running: reading the semantics tree lets the app's posted work run. */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(60_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes(); condition() }

    @Test
    fun pushTokenIsRegisteredAndRenewed() {
        // The app registers under its api.deviceId, which makes up this path.
        val device = "client/devices/" + client.api.deviceId
        // First waits until the provider's token has reached the backend.
        until { standIn("GET", device)["pushToken"]?.jsonPrimitive?.content == StandInPushTokenProvider.TOKEN }
        // The start's other calls (its first register among them) are answered before the menu stands.
        until { client.menu.isNotEmpty() }
        // The check comes right after onNewToken with no wait, so the renewed token must reach the
        // backend before that call returns.
        Robolectric.setupService(PushService::class.java).onNewToken("renewed-token")
        assertEquals("renewed-token", standIn("GET", device)["pushToken"]!!.jsonPrimitive.content)
    }

    @Test
    fun statusPushPostsOnceItsTapOpensTheOrderAndALinkTheDish() {
        val push = Robolectric.setupService(PushService::class.java)
        // A data-only message carrying the order's id, type and status.
        val message = RemoteMessage.Builder("stand-in@push").setData(
            mapOf("orderId" to "o-7", "type" to "ORDER_STATUS", "status" to "COOKING", "orderType" to "DELIVERY"),
        ).build()
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        push.onMessageReceived(message)
        // The notification is looked up under tag "o-7" and id 1.
        val posted = notifications.getNotification("o-7", 1)
        assertEquals("Готовим ваш заказ", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        push.onMessageReceived(message)
        // The same object comes back after a second identical message, so no new notification was
        // posted.
        assertSame(posted, notifications.getNotification("o-7", 1))

        // savedIntent is the intent the notification's tap would send.
        open(shadowOf(posted.contentIntent).savedIntent)
        // The order tap switches to tab 1 and focuses o-7; the menu link below switches to tab 0.
        assertEquals(1, client.tab)
        assertEquals("o-7", client.focusedOrderId)

        until { client.menu.isNotEmpty() }
        val dish = client.menu.first().id
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/menu?product=$dish"))
        // The manifest must route this https menu link to MainActivity.
        assertEquals(MainActivity::class.java.name, compose.activity.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        open(link)
        assertEquals(0, client.tab)
        assertEquals(dish, client.promotedItem)
    }

    @Test
    fun offlineKeepsTheMenuAndReloadsOnReturn() {
        until { client.menu.isNotEmpty() && !client.offlineMenu }
        val manager = compose.activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        val info = manager.activeNetworkInfo
        // Clearing the network info and calling onLost on each registered callback makes the
        // network look gone.
        shadowOf(manager).setActiveNetworkInfo(null)
        compose.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onLost(network) } }
        // The offline banner shows while the cached menu stays in Client.
        compose.onNodeWithText("Нет сети — показано сохранённое меню").assertExists()
        assertTrue(client.menu.isNotEmpty())

        shadowOf(manager).setActiveNetworkInfo(info)
        compose.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) } }
        // Restoring the network and calling onAvailable must bring back online state and a menu
        // that is no longer offline.
        until { client.isOnline && !client.offlineMenu }
    }

    @Test
    fun newerMinimumVersionBlocksTheApp() {
        until { client.requiresForceUpdate }
        compose.onNodeWithText("Обновить приложение").performClick()
        // The update button opens the download address of the app's APK.
        assertEquals("https://shop.example/downloads/app.apk", shadowOf(compose.activity).nextStartedActivity.data.toString())
    }

    @Test
    fun onboardingRunsUntilItsFlagIsSet() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Продолжить").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Продолжить").performClick()
        compose.onNodeWithText("Включить уведомления").performClick()
        compose.onNodeWithText("Перейти в меню").performClick()
        // The onboarding is gone after its last step, and its flag is stored.
        compose.onNodeWithText("Перейти в меню").assertDoesNotExist()
        assertTrue(client.cache.getBoolean("onboarded", false))
    }

    companion object {
        /** The stand-in's answer object; GET client/devices/{id} and PUT client/app-config are its own test paths. */
        fun standIn(method: String, path: String, body: String? = null) =
            (URL(StandIn.base + path).openConnection() as HttpURLConnection).run {
                requestMethod = method
                // Only PUT calls here carry a body, sent as JSON.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
                // Throws if the reply has no "object" field.
                Json.parseToJsonElement(inputStream.bufferedReader().readText()).jsonObject["object"]!!.jsonObject
            }
    }
}
