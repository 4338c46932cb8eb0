/*
 * Builds the app's root from Client's observable state. A Scaffold holds a three-item navigation
 * bar, the tab content picked by client.tab, and a notice column over that content. After the
 * Scaffold come sheets, overlays and dialogs, each composed while its Client field or flag asks
 * for it. Each one is closed by writing that field back: a flag to false or a value to null. The
 * next recomposition then drops it. Home holds only one piece of local state, the combo that a
 * menu banner picked.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The app's root: the three tabs that Client.tab selects, and the dialogs Client's state asks for. */
@Composable
fun Home(client: Client, activity: MainActivity) {
    val colors = MobilePalette.current
    // While the app is in the foreground the orders are refreshed, then polled every 10 s while one is active.
    LaunchedEffect(client.isAppForeground) { if (client.isAppForeground) refreshOrdersLoop(client) }
    // The combo a banner card of the menu picked; ComboBuilderSheet(rule, client, onDismiss) opens for it.
    val selectedCombo = remember { mutableStateOf<ComboRuleDto?>(null) }
    // The Box applies the Scaffold's inner padding, so tab content is not laid out under the
    // NavigationBar.
    Scaffold(
        containerColor = colors.paper,
        bottomBar = {
            NavigationBar(containerColor = colors.card) {
                // Only the orders tab passes a real badge count. With activeBadgeCount 2, its icon
                // shows "2"; with 0, HomeTab draws no badge.
                HomeTab(client, 0, "Меню", R.drawable.ic_menu, 0)
                HomeTab(client, 1, "Заказы", R.drawable.ic_orders, client.activeBadgeCount)
                HomeTab(client, 2, "Профиль", R.drawable.ic_profile, 0)
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Any tab value other than 0 or 1 falls to the profile screen. For example, tab 5
            // shows the profile, but no navigation item is marked selected.
            when (client.tab) {
                0 -> Column {
                    // The winter collection's entry stands on top of the menu while the lease or the shelf offers it.
                    WinterCollectionEntry(client)
                    // The catalog gets the selectedCombo state itself. Once it sets a rule there,
                    // Home opens the combo builder for that rule.
                    CatalogScreen(client, selectedCombo)
                }
                1 -> HomeOrders(client)
                else -> AccountProfile(client, activity)
            }
            // As the last child of the Box, the notices are drawn over the tab content, pinned to
            // the bottom centre.
            HomeNotices(client, activity, Modifier.align(Alignment.BottomCenter))
        }
    }
    // The launcher shortcut "Половинки" opens the builder of the first combo that can be built now.
    if (client.openComboShortcut) client.buildableCombos.firstOrNull()?.let { rule ->
        ComboBuilderSheet(rule, client) { client.openComboShortcut = false }
    }
    // Dismissing sets the state to null, which removes the sheet. This sheet is separate from the
    // shortcut sheet above, and both can be composed at once.
    selectedCombo.value?.let { rule -> ComboBuilderSheet(rule, client) { selectedCombo.value = null } }
    if (client.showsLogin) LoginSheet(client)
    if (client.showsPointPicker) PointPickerSheet(client) { client.showsPointPicker = false }
    GoldenSparkleOverlay(SparkleLayer.ROOT)
    // Over the tabs: a forced update blocks the app; otherwise onboarding runs until the "onboarded" flag is set.
    if (client.requiresForceUpdate) ForcedUpdate(activity) else if (!client.onboarded) Onboarding(client, activity)
    // The dialog stays while client.error is non-null. Both tapping outside and the OK button
    // clear it, and a later error shows it again.
    client.error?.let { message ->
        AlertDialog(
            onDismissRequest = { client.error = null },
            confirmButton = { TextButton(onClick = { client.error = null }) { Text("ОК") } },
            title = { Text("Не удалось выполнить действие", style = MobileTypo.display(18)) },
            text = { Text(message) },
        )
    }
    client.welcomePin?.let { pin ->
        // Shown once: closing it forgets the PIN that the sign-in handed out.
        val close = { client.welcomePin = null; client.cache.edit().remove("welcomePin").apply() }
        // Tapping outside and OK both run close. The PIN is then cleared from Client and its
        // "welcomePin" cache key is removed, so it is not shown again.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = dialogOkLabel) },
            title = { Text("Ваш PIN к бонусному счёту", style = MobileTypo.display(18)) },
            text = { Text(pin, style = MobileTypo.number(28)) },
        )
    }
    // The cart, the checkout and the accepted order lie over the tabs while Client asks for them.
    if (client.showsCart) CartSheet(client, { client.showsCart = false }, client::proceedToCheckout)
    if (client.showsCheckout) {
        // Checkout gets Client's pending promo code, quote and gift flag. Dismissing clears only
        // showsCheckout and leaves those pending values as they are.
        CheckoutSheet(client, activity, client.pendingPromoCode, client.pendingQuote, client.pendingGiftSelected) { client.showsCheckout = false }
    }
    // Both actions clear acceptedOrder first, which removes the overlay. onDone returns to the
    // menu tab. onTrack records this order's id in focusedOrderId and switches to the orders tab.
    client.acceptedOrder?.let { order ->
        OrderAcceptedOverlay(
            order,
            onDone = { client.acceptedOrder = null; client.tab = 0 },
            onTrack = { client.acceptedOrder = null; client.focusedOrderId = order.id; client.tab = 1 },
        )
    }
}

/**
 * One navigation item. It is selected when client.tab equals index, a tap writes index into
 * client.tab, and the badge appears only for a count above zero.
 */
@Composable
private fun RowScope.HomeTab(client: Client, index: Int, label: String, icon: Int, badge: Int) {
    NavigationBarItem(
        selected = client.tab == index,
        onClick = { client.tab = index },
        icon = {
            BadgedBox(badge = { if (badge > 0) Badge { Text("$badge") } }) {
                Icon(painterResource(icon), contentDescription = label)
            }
        },
        label = { Text(label) },
    )
}

/** Over the tab: the offline notice and the dismissable soft-update banner. */
@Composable
private fun HomeNotices(client: Client, activity: MainActivity, modifier: Modifier) {
    val colors = MobilePalette.current
    // remember(activity) keeps one OpenStoreUpdateAction across recompositions and builds a new
    // one only if the activity instance changes.
    val openUpdate = remember(activity) { OpenStoreUpdateAction(activity) }
    Column(modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The notice appears when offline or when the menu came from the cache. Inside this
        // branch, being online implies offlineMenu, so the first case reads "saved menu". Offline
        // with offlineMenu adds "no network" to it, and offline without it says only "no network".
        if (!client.isOnline || client.offlineMenu) Text(
            when {
                client.isOnline -> "Показано сохранённое меню"
                client.offlineMenu -> "Нет сети — показано сохранённое меню"
                else -> "Нет сети"
            },
            Modifier.fillMaxWidth().background(colors.ink, RoundedCornerShape(12.dp)).padding(12.dp),
            color = colors.paper,
            style = MobileTypo.text(14, FontWeight.Medium),
        )
        // Dismissing sets updateBannerDismissed on Client. Nothing in this function writes it to
        // the cache.
        if (client.hasSoftUpdate && !client.updateBannerDismissed) Row(
            Modifier.fillMaxWidth().background(colors.card, RoundedCornerShape(12.dp)).padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Доступна новая версия", Modifier.weight(1f), style = MobileTypo.text(14, FontWeight.Medium))
            TextButton(onClick = { openUpdate() }, content = updateAppLabel)
            TextButton(onClick = { client.updateBannerDismissed = true }, content = updateBannerCloseLabel)
        }
    }
}

/** The app's version is below the remote config's minimum: nothing but the update link. */
@Composable
private fun ForcedUpdate(activity: MainActivity) {
    val openUpdate = remember(activity) { OpenStoreUpdateAction(activity) }
    // A full-size surface in the paper colour holds the text and the update button; this screen
    // offers no way to close it.
    Surface(Modifier.fillMaxSize(), color = MobilePalette.current.paper) {
        Column(Modifier.padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("Эта версия приложения устарела", style = MobileTypo.display(22))
            Text("Чтобы заказывать дальше, обновите приложение.", Modifier.padding(vertical = 16.dp), style = MobileTypo.text(16))
            Button(onClick = { openUpdate() }, content = updateAppLabel)
        }
    }
}

/**
 * The list's size sets the pager's page count, and each page shows the title at its index. A
 * fourth title would add a page that takes the final "go to menu" branch.
 */
private val onboardingTitles = listOf(
    "Пицца из ближайшей пиццерии — с доставкой или самовывозом",
    "Статус заказа придёт уведомлением",
    "Меню уже ждёт",
)

/** First start: three pages; the last one sets the cache flag "onboarded". */
@Composable
private fun Onboarding(client: Client, activity: MainActivity) {
    val pager = rememberPagerState { onboardingTitles.size }
    // The scope is tied to Onboarding's place in the composition. The page-change helpers launched
    // in it are cancelled when onboarding leaves the screen.
    val scope = rememberCoroutineScope()
    Surface(Modifier.fillMaxSize(), color = MobilePalette.current.paper) {
        HorizontalPager(pager) { page ->
            Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(onboardingTitles[page], Modifier.padding(bottom = 24.dp), style = MobileTypo.display(24))
                // Page 0 has one continue button. Page 1 offers to enable notifications through
                // the activity, then moves on, or lets the user skip. Each button hands the pager
                // and the current page to its own helper inside scope.launch.
                when (page) {
                    0 -> Button(onClick = { scope.launch { onboardingNextPageFromWelcome(pager, page) } }, content = onboardingContinueLabel)
                    1 -> {
                        // activity.notifications() is called before the page-change coroutine is
                        // launched.
                        Button(onClick = { activity.notifications(); scope.launch { onboardingNextPageAfterNotifications(pager, page) } }, content = enableNotificationsLabel)
                        // The text button moves on without calling activity.notifications().
                        TextButton(onClick = { scope.launch { onboardingNextPageSkippingNotifications(pager, page) } }, content = onboardingContinueLabel)
                    }
                    else -> Button(onClick = {
                        client.onboarded = true
                        client.cache.edit().putBoolean("onboarded", true).apply()
                    }, content = goToMenuLabel)
                }
            }
        }
    }
}
