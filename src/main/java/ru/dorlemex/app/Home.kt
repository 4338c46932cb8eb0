package ru.dorlemex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The app's root: the three tabs that Client.tab selects, and the dialogs Client's state asks for. */
@Composable
fun Home(client: Client, activity: MainActivity) {
    val colors = MobilePalette.current
    Scaffold(
        containerColor = colors.paper,
        bottomBar = {
            NavigationBar(containerColor = colors.card) {
                HomeTab(client, 0, "Меню", R.drawable.ic_menu, 0)
                HomeTab(client, 1, "Заказы", R.drawable.ic_orders, client.activeBadgeCount)
                HomeTab(client, 2, "Профиль", R.drawable.ic_profile, 0)
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (client.tab) {
                0 -> HomeMenu(client)
                1 -> HomeOrders(client)
                else -> HomeProfile(client)
            }
        }
    }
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
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = lambda_450634576) },
            title = { Text("Ваш PIN к бонусному счёту", style = MobileTypo.display(18)) },
            text = { Text(pin, style = MobileTypo.number(28)) },
        )
    }
    // The cart, the checkout and the accepted order lie over the tabs while Client asks for them.
    if (client.showsCart) CartSheet(client, { client.showsCart = false }, client::proceedToCheckout)
    if (client.showsCheckout) {
        CheckoutSheet(client, activity, client.pendingPromoCode, client.pendingQuote, client.pendingGiftSelected) { client.showsCheckout = false }
    }
    client.acceptedOrder?.let { order ->
        OrderAcceptedOverlay(
            order,
            onDone = { client.acceptedOrder = null; client.tab = 0 },
            onTrack = { client.acceptedOrder = null; client.focusedOrderId = order.id; client.tab = 1 },
        )
    }
}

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

@Composable
private fun HomeMenu(client: Client) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { Text(client.headerSubtitle, Modifier.padding(16.dp), style = MobileTypo.display(20)) }
        client.sections.forEach { section ->
            item(key = section.id) { Text(section.title, Modifier.padding(16.dp, 12.dp), style = MobileTypo.display(18)) }
            items(section.items, key = { section.id + it.id }) { dish ->
                Column(Modifier.padding(16.dp, 6.dp)) {
                    Text(dish.name, style = MobileTypo.text(16, FontWeight.Medium))
                    dish.minPrice?.let { Text(it.rub, style = MobileTypo.number(14)) }
                }
            }
        }
    }
}

@Composable
private fun HomeOrders(client: Client) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(client.orders, key = { it.id }) { order ->
            Text("Заказ ${order.id} · ${order.status}", Modifier.padding(16.dp, 8.dp))
        }
    }
}

@Composable
private fun HomeProfile(client: Client) {
    val profile = client.profile
    Column(Modifier.padding(16.dp)) {
        if (profile == null) TextButton(onClick = { client.showsLogin = true }, content = lambda_minus111698020)
        else Text(profile.fullName ?: profile.phoneNumber.orEmpty(), style = MobileTypo.display(20))
    }
}
