/*
 * Drives MainActivity under Robolectric through the account flows: sign-in by phone and PIN, a
 * wrong PIN, logout and biometric sign-in, then a profile's name, address, token refresh and
 * deletion. The helpers poll the semantics tree for text, with a 20-second limit, instead of
 * sleeping. Assertions read the activity's client directly. Each test uses its own phone number,
 * so their accounts don't meet.
 */
package ru.dorlemex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/** Jobs 10 and 11 through MainActivity against the stand-in: sign-in, device login, logout; the account's profile. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, not a stored value, so each use reads the activity's client as it is at
     * that moment.
     */
    private val client get() = compose.activity.client

    /**
     * fetchSemanticsNodes returns an empty list rather than throwing when nothing matches, so
     * shown can be polled inside waitUntil.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil polls the condition until it holds and fails the test after 20 000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shown(hasText(text)) }
    /**
     * This expects exactly one scrollable node on screen; onNode fails when there are none or
     * several.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Tapping by text needs that text on exactly one node.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun openProfile() {
        tap("Профиль")
        waitFor("Войти по номеру и PIN")
    }

    private fun signIn(digits: String, pin: String) {
        tap("Войти по номеру и PIN")
        waitFor("PIN-код")
        // The phone field is taken by position, as the first editable node, while the PIN field is
        // found by its label.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(digits)
        compose.onNode(hasSetTextAction() and hasText("PIN-код")).performTextInput(pin)
        tap("Войти")
    }

    /** The app's preferences outlive a test here: leave no session behind for the next one. */
    @After
    fun signOut() {
        // This runs after every test, whether it passed or failed.
        client.api.clear(true)
    }

    @Test
    fun signInWrongPinLogoutAndDeviceLogin() {
        openProfile()
        signIn("9120000901", "1234")
        waitFor("+7 912 000-09-01")
        // Showing the number alone doesn't mean the login form has closed, so the test also waits
        // for showsLogin to turn false before scrolling.
        compose.waitUntil(20_000) { !client.showsLogin }
        scrollTo("Выйти из профиля")
        tap("Выйти из профиля")
        // The first tap opens a confirmation, and "Выйти" confirms it.
        tap("Выйти")
        waitFor("Войти по номеру и PIN")
        assertFalse(client.api.signedIn)

        signIn("9120000901", "9999")
        waitFor("Неверный номер телефона или PIN-код")
        // A wrong PIN leaves the login form open with the PIN field still shown.
        assertTrue(client.showsLogin && shown(hasText("PIN-код")))
        // The flag is state that composition reads, so it is changed on the UI thread.
        compose.runOnUiThread { client.showsLogin = false }

        // The platform's prompt answers through its callback on the main executor.
        tap("Войти по биометрии")
        // Robolectric's shadow completes the pending prompt as if the user had authenticated.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("+7 912 000-09-01")
        assertTrue(client.api.signedIn)
    }

    @Test
    fun profileNameAddressHistoryAndDelete() {
        openProfile()
        signIn("9120000902", "1234")
        // A new account starts without a name, and with 100 welcome points, as the final check
        // confirms.
        waitFor("Без имени")
        scrollTo("Приветственные баллы")
        waitFor("+100")

        scrollTo("Изменить имя")
        tap("Изменить имя")
        // performTextInput appends, so these fields must start empty.
        compose.onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Анна")
        tap("Сохранить")
        waitFor("Анна")
        scrollTo("Улица и дом")
        compose.onNode(hasSetTextAction() and hasText("Улица и дом")).performTextInput("Ленина, 5")
        compose.onNode(hasSetTextAction() and hasText("Город")).performTextInput("Москва")
        tap("Сохранить адрес")
        // The save is checked on the client's address list, not on screen.
        compose.waitUntil(20_000) { client.addresses.size == 1 }

        // A reload from the server, sent with an access token the server no longer knows: 401, refresh, retry.
        compose.runOnUiThread { client.clearProfile(true) }
        // commit writes synchronously, so the unknown token is stored before the tabs are tapped.
        client.prefs.edit().putString("access", "at_stale").commit()
        // Leaving for the menu and coming back makes the profile screen load again with the
        // dropped profile.
        tap("Меню")
        tap("Профиль")
        waitFor("Анна")
        compose.waitUntil(20_000) { shown(hasText("Анна")) && client.addresses.isNotEmpty() }
        scrollTo("Ленина, 5")
        // The refresh must have stored a new access token in place of the unknown one.
        assertNotEquals("at_stale", client.prefs.getString("access", null))
        assertEquals("Москва", client.addresses.single().city)

        scrollTo("Удалить аккаунт")
        tap("Удалить аккаунт")
        waitFor("Удалить аккаунт?")
        tap("Удалить")
        waitFor("Войти по номеру и PIN")
        // After deletion, neither a session nor a device sign-in remains.
        assertFalse(client.api.signedIn || client.api.canRestoreByDevice)

        // The same phone signs up anew, with a new PIN, and starts from scratch.
        signIn("9120000902", "5678")
        waitFor("Без имени")
        assertTrue(client.addresses.isEmpty())
        // The recreated account has no addresses and exactly the 100 welcome points.
        assertEquals(100, client.profile?.loyalty?.balance)
    }
}
