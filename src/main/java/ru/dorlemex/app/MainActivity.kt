/*
 * Hosts the Compose UI and turns incoming intents from push taps, launcher shortcuts and site
 * links into state on a shared Client view model, such as the tab, the focused order and the
 * promoted item. onCreate must set client first, because handleLink, the lifecycle observer, the
 * push callback and the permission result all read it. Home receives the activity so it can call
 * the public helpers for web pages, notification permission and biometric login.
 */
package ru.dorlemex.app

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    lateinit var client: Client
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. When permission is granted, notifications are refreshed for
     * every active order; when it is denied, nothing happens.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) client.orders.filter { it.isActive }.forEach { dto -> OrderNotifications.update(this, dto) }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no request
     * and no callback.
     */
    fun notifications() { if (Build.VERSION.SDK_INT >= 33) permission.launch("android.permission.POST_NOTIFICATIONS") }

    /** Открывает ссылку как Custom Tab; если не вышло — обычным ACTION_VIEW. */
    fun openWeb(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A null session binder marks the VIEW intent as a Custom Tabs request; browsers that do
        // not support the protocol ignore these extras and open the page normally. The toolbar
        // colour is an ARGB literal that needs toInt() because it exceeds Int range, and title
        // visibility 1 shows the page title.
        intent.putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF172463.toInt())
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            // If the plain VIEW intent also fails, for example because no app handles the URL, the
            // error is swallowed and the user sees nothing.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
        }
    }
    fun privacy() = openWeb(client.privacyUrl)
    fun openStoreUpdate() = openWeb("https://shop.example/downloads/app.apk")

    /**
     * Динамические шорткуты лаунчера: «Половинки» и «Мои заказы».
     * Тап по шорткуту приходит интентом в handleLink.
     */
    private fun registerDynamicShortcuts() {
        val sm = getSystemService(ShortcutManager::class.java) ?: return
        try {
            val combo = Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra("shortcut", "combo")
                // SINGLE_TOP plus CLEAR_TOP makes a running MainActivity receive the tap through
                // onNewIntent instead of creating a second instance.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val orders = Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra("shortcut", "orders")
                // Because both extras are set, handleLink runs the "orders" shortcut branch and
                // then the ordersLink branch, which sets focusedOrderId to null since no orderId
                // is present.
                putExtra("orders", true)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Assigning dynamicShortcuts replaces the whole set, so calling this on every onCreate
            // does not add duplicates.
            sm.dynamicShortcuts = listOf(
                ShortcutInfo.Builder(this, "shortcut_combo")
                    .setShortLabel("Половинки")
                    .setLongLabel("Собрать пиццу из половинок")
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_menu))
                    .setIntent(combo)
                    .build(),
                ShortcutInfo.Builder(this, "shortcut_orders")
                    .setShortLabel("Мои заказы")
                    .setLongLabel("Статус и история заказов")
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_orders))
                    .setIntent(orders)
                    .build()
            )
        } catch (_: Throwable) { /* ошибки регистрации шорткутов игнорируются */ }
    }

    /**
     * Быстрый вход по биометрии или коду устройства: после подтверждения
     * выполняется device-login с сохранённым deviceSecret.
     */
    fun biometric() {
        // Without a stored secret there is no prompt and the method returns silently.
        val secret = client.prefs.getString("secret", null) ?: return
        // No negative button is set; allowing DEVICE_CREDENTIAL lets the device PIN or pattern
        // stand in for biometrics.
        val prompt = BiometricPrompt.Builder(this)
            .setTitle("Войти в бонусный кошелёк")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
        // The cancellation signal is not kept, so code cannot cancel the prompt; callbacks run on
        // the main thread.
        prompt.authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                client.action {
                    try {
                        client.login("device-login", fields("deviceId" to client.api.deviceId, "deviceSecret" to secret))
                    } catch (_: Exception) {
                        // Any exception from device-login is treated as an expired device session:
                        // the API state is cleared and the user is sent to the number-and-PIN
                        // login.
                        client.api.clear(true)
                        client.error = "Сессия устройства устарела — войдите по номеру и PIN"
                    }
                }
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancellation by the user or the system stays silent; every other error text is
                // shown.
                if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                ) client.error = errString.toString()
            }
        })
    }

    /** Новый интент при уже открытой активности. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later getIntent() returns this link rather than the
        // launch intent.
        setIntent(intent)
        handleLink(intent)
    }

    /**
     * Deep-link из тапа по push (extras eventType/orderId), из шорткута
     * или из ссылки на сайт с параметром product.
     *
     * Поддержанные цели:
     *  • extra "shortcut" = combo / orders — динамические шорткуты лаунчера;
     *  • extra "orders"=true или orderId — вкладка «Заказы» (+ фокус на заказе);
     *  • extra "targetId" или ?product= — промо-товар на главной.
     */
    private fun handleLink(intent: Intent) {
        when (intent.getStringExtra("shortcut")) {
            "combo" -> { client.tab = 0; client.openComboShortcut = true }
            "orders" -> {
                client.tab = 1
                client.silent { client.refreshOrders(client.api.signedIn) }
            }
        }
        val eventType = intent.getStringExtra("eventType")
        val orderId = intent.getStringExtra("orderId")
        val ordersLink = intent.getBooleanExtra("orders", false)
        // Example: a push with orderId "42" and eventType "FEEDBACK" sets focusedOrderId and
        // activeFeedbackOrderId to "42", switches to tab 1 and refreshes orders. Any other
        // eventType only focuses the order.
        if (ordersLink || orderId != null) {
            client.focusedOrderId = orderId
            if (eventType == "CHANGE_PROPOSAL") client.activeProposalOrderId = orderId
            if (eventType == "FEEDBACK") client.activeFeedbackOrderId = orderId
            client.tab = 1
            client.silent { client.refreshOrders(client.api.signedIn) }
        }
        val promo = intent.getStringExtra("targetId") ?: run {
            val data = intent.data
            if (data != null && data.host == "shop.example" && data.isHierarchical) data.getQueryParameter("product") else null
        }
        // This runs after the order handling, so if an intent carries both an order and a product,
        // the final tab is 0.
        if (promo != null) {
            client.promotedItem = promo
            client.tab = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The view model survives configuration changes, so order and tab state outlive activity
        // recreation.
        client = ViewModelProvider(this)[Client::class.java]
        // Стартовый intent разбираем только при первом создании,
        // не при пересоздании активности.
        if (savedInstanceState == null) handleLink(intent)
        // isAppForeground is true only between ON_RESUME and ON_PAUSE.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> client.isAppForeground = true
                Lifecycle.Event.ON_PAUSE -> client.isAppForeground = false
                else -> {}
            }
        })
        registerDynamicShortcuts()
        // The token is fetched on every onCreate, saved under "push", and then registration runs
        // silently.
        PushTokenProviders.current.fetchToken(this) { pushToken ->
            client.prefs.edit().putString("push", pushToken).apply()
            client.silent { client.register() }
        }
        setContent {
            PapaPizzaTheme { Home(client, this) }
        }
    }
}
