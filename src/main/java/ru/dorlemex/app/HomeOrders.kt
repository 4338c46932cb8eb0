/*
 * Draws the orders tab as one pull-to-refresh list: a header with a refresh button, an empty
 * state, then the active and past orders, each drawn by OrderCard. The screen holds no order data
 * of its own; it reads everything from Client and answers taps by writing Client fields such as
 * activeFeedbackOrderId, activeProposalOrderId, showsCart and tab. Those id fields decide which
 * dialog HomeOrders composes after the list. A card opens a dialog only by setting an id, and a
 * dialog closes by setting it back to null. The only local state is the list of dishes a repeated
 * order could not add, kept until its dialog is closed.
 */
package ru.dorlemex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** What a guest can praise or fault in a feedback, sent as its aspects. */
private val FEEDBACK_ASPECTS = listOf("Вкус", "Упаковка", "Скорость", "Курьер")

/**
 * The orders tab: active orders, then past ones, newest first, the focused order leading its list.
 * Pull or tap "Обновить" to refresh; the polling itself runs in Home while the app is in the foreground.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeOrders(client: Client) {
    val colors = MobilePalette.current
    // Null means no dialog; a non-null list is the set of dish titles repeatOrder could not add,
    // and it drives the dialog below.
    var repeatMissing by remember { mutableStateOf<List<String>?>(null) }
    val newestFirst = CreatedAtDescComparator()
    val focusedFirst = OrdersFocusedFirstComparator(client)
    // Kotlin's sortedWith is stable, so the second sort moves orders only where the focus
    // comparator tells them apart and keeps the newest-first order among the rest.
    val active = client.activeOrders.sortedWith(newestFirst).sortedWith(focusedFirst)
    val past = client.pastOrders.sortedWith(newestFirst).sortedWith(focusedFirst)
    // The trailing Unit makes this a () -> Unit whatever client.action returns, so the same lambda
    // serves both the pull gesture and the header button.
    val refresh = { client.action { accountOrdersRefresh(client) }; Unit }
    // An empty result means every dish went back into the cart, so the cart opens at once;
    // otherwise the missing titles go to repeatMissing and the dialog shows them first.
    val repeat = { order: ClientOrderDto ->
        val missing = client.repeatOrder(order)
        if (missing.isEmpty()) client.showsCart = true else repeatMissing = missing
    }
    PullToRefreshBox(client.isRefreshingOrders, refresh, Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Мои заказы", Modifier.weight(1f), colors.ink, style = MobileTypo.display(22))
                    // Disabled while a refresh runs, so a tap cannot start a second one on top of
                    // the pull gesture.
                    TextButton(onClick = refresh, enabled = !client.isRefreshingOrders) { Text("Обновить") }
                }
            }
            // Checks all of client.orders, not the two sorted lists, so the empty state appears
            // only when there are no orders at all.
            if (client.orders.isEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Здесь появятся ваши заказы", color = colors.muted, style = MobileTypo.text(15))
                    // Tab 0 is the tab this button sends the guest to from an empty order list.
                    MobilePrimaryButton(onClick = { client.tab = 0 }, height = 50.dp, content = openMenuLabel)
                }
            }
            if (active.isNotEmpty()) item { Text("Активные", color = colors.muted, style = MobileTypo.display(15)) }
            // LazyColumn needs keys that are unique across the whole list, so an id must not
            // appear in both the active and the past list.
            items(active, key = { it.id }) { OrderCard(client, it, repeat) }
            if (past.isNotEmpty()) item { Text("Прошлые", color = colors.muted, style = MobileTypo.display(15)) }
            items(past, key = { it.id }) { OrderCard(client, it, repeat) }
        }
    }
    // On close the cart opens only if it holds something; if none of the dishes were added and the
    // cart was already empty, the guest stays on this tab.
    repeatMissing?.let { missing ->
        val close = { repeatMissing = null; if (client.cart.isNotEmpty()) client.showsCart = true }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = dialogOkLabel) },
            title = repeatOrderTitleLabel,
            text = { Text("Этих блюд сейчас нет в меню, остальное мы добавили в корзину:\n" + missing.joinToString("\n") { "• $it" }) },
        )
    }
    // The order must still lack feedback, so once a saved feedback arrives the dialog leaves the
    // screen even if activeFeedbackOrderId is still set. The feedback token wins over the tracking
    // token; with neither, no dialog is shown.
    client.orders.firstOrNull { it.id == client.activeFeedbackOrderId && it.feedback == null }?.let { order ->
        (order.feedbackToken ?: order.trackingToken)?.let { FeedbackDialog(client, order, it) }
    }
    // The dialog stays up only while the chosen order still carries a pending proposal; if a
    // refresh clears the proposal, the dialog goes away on its own.
    client.orders.firstOrNull { it.id == client.activeProposalOrderId }?.pendingProposal?.let { proposal ->
        AlertDialog(
            onDismissRequest = { client.activeProposalOrderId = null },
            confirmButton = { TextButton(onClick = { client.activeProposalOrderId = null }) { Text("Понятно") } },
            title = { Text("Замена в заказе", style = MobileTypo.display(18)) },
            text = { ProposalDetails(proposal) },
        )
    }
}

@Composable
private fun OrderCard(client: Client, order: ClientOrderDto, onRepeat: (ClientOrderDto) -> Unit) {
    val colors = MobilePalette.current
    val context = LocalContext.current
    // chip, headline, ongoing and stage below all come from this one value worked out from the
    // order.
    val activity = OrderActivity.from(order)
    // The focused card gets a 2 dp saffron border in place of the 1 dp line border.
    val focused = order.id == client.focusedOrderId
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(colors.card)
            .border(BorderStroke(if (focused) 2.dp else 1.dp, if (focused) colors.saffron else colors.line), RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // If createdAt cannot be parsed, the title falls back to a bare "Заказ".
                Text(ServerDate.parse(order.createdAt)?.let { "Заказ от ${ServerDate.shortDayTime(it)}" } ?: "Заказ", color = colors.ink, style = MobileTypo.display(16))
                // Any orderType other than "PICKUP", null included, is shown as delivery.
                Text(if (order.orderType == "PICKUP") "Самовывоз" else "Доставка", color = colors.muted, style = MobileTypo.text(13))
            }
            // An empty chip string hides the badge entirely.
            if (activity.chip.isNotEmpty()) Text(
                activity.chip,
                Modifier.clip(RoundedCornerShape(10.dp)).background(colors.saffronSoft).padding(10.dp, 4.dp),
                colors.ink,
                style = MobileTypo.text(13, FontWeight.Bold),
            )
        }
        // The headline turns tomato only when the order is still ongoing and carries an attention
        // value.
        Text(activity.headline, color = if (order.attention != null && activity.ongoing) colors.tomato else colors.ink, style = MobileTypo.display(18))
        // Progress is stage divided by STAGES. The bar is hidden at stage 0 and once the order is
        // no longer ongoing.
        if (activity.ongoing && activity.stage > 0) LinearProgressIndicator(
            progress = { activity.stage / OrderActivity.STAGES.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = colors.saffron,
            trackColor = colors.mist,
        )
        order.items.forEach { Text("${it.title} × ${it.quantity}", color = colors.ink, style = MobileTypo.text(14)) }
        order.totalAmount?.let { Text("Итого ${it.rub}", color = colors.ink, style = MobileTypo.number(15)) }
        // The button does not show the proposal itself. It records the order id, and HomeOrders
        // opens the proposal dialog from that id.
        order.pendingProposal?.let { proposal ->
            Text(proposal.message ?: "Пиццерия предлагает изменить заказ", color = colors.ink, style = MobileTypo.text(14))
            MobileSecondaryButton(onClick = { client.activeProposalOrderId = order.id }, height = 40.dp) { Text("Посмотреть замену") }
        }
        // "Call us": the pizzeria needs the guest on the phone.
        if (activity.ongoing && order.attention == "CALL_US") client.point?.phone.nilIfBlank()?.let { phone ->
            MobilePrimaryButton(onClick = { dialPizzeria(context, phone) }, height = 44.dp) { Text("Позвонить") }
        }
        val feedback = order.feedback
        if (feedback != null) {
            // For example 3 stars draws ★★★☆☆. coerceAtLeast keeps the count of empty stars from
            // going negative above 5 stars, since repeat rejects negative counts, so 7 stars draws
            // seven ★ and no ☆.
            Text("Ваша оценка: " + "★".repeat(feedback.stars) + "☆".repeat((5 - feedback.stars).coerceAtLeast(0)), color = colors.ink, style = MobileTypo.text(14, FontWeight.Medium))
            (feedback.aspects + listOfNotNull(feedback.comment.nilIfBlank())).takeIf { it.isNotEmpty() }?.let {
                // Chosen aspects come first, then the comment if it is not blank; when both are
                // empty the line is left out.
                Text(it.joinToString(" · "), color = colors.muted, style = MobileTypo.text(13))
            }
        } else if (order.status == OrderStatus.COMPLETED && (order.feedbackToken ?: order.trackingToken) != null) {
            // The same condition HomeOrders checks before opening FeedbackDialog (no feedback and
            // some token), so this button always leads to a dialog.
            MobilePrimaryButton(onClick = { client.activeFeedbackOrderId = order.id }, height = 44.dp) { Text("Оценить заказ") }
        }
        // Only finished orders can be repeated; the list of missing dishes is handled by the
        // repeat lambda in HomeOrders.
        if (!order.isActive) MobileSecondaryButton(onClick = { onRepeat(order) }, height = 44.dp) { Text("Повторить заказ") }
    }
}

@Composable
private fun ProposalDetails(proposal: ChangeProposalDto) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        proposal.message?.let { Text(it) }
        if (proposal.removed.isNotEmpty()) Text("Уберём: " + proposal.removed.joinToString { it.getTitle() })
        if (proposal.added.isNotEmpty()) Text("Добавим: " + proposal.added.joinToString { it.getTitle() })
        proposal.quantityChanged.forEach { Text(it.getTitle()) }
        val before = proposal.totalBefore
        val after = proposal.totalAfter
        if (before != null && after != null) Text("Сумма: ${before.rub} → ${after.rub}", style = MobileTypo.number(15))
    }
}

@Composable
private fun FeedbackDialog(client: Client, order: ClientOrderDto, token: String) {
    val colors = MobilePalette.current
    val scope = rememberCoroutineScope()
    // Zero means no star chosen yet; sending stays disabled until the guest taps at least one
    // star.
    val stars = remember { mutableIntStateOf(0) }
    val aspects = remember { mutableStateOf(emptySet<String>()) }
    val comment = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Set before the coroutine starts, so the send button is disabled from the next frame.
    // feedbackSubmit gets these holders themselves and writes back through them.
    val isSaving = remember { mutableStateOf(false) }
    // Closing only clears the id; the dialog then drops out of HomeOrders on the next composition.
    val close = { client.activeFeedbackOrderId = null }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                onClick = {
                    isSaving.value = true
                    errorText.value = null
                    scope.launch { feedbackSubmit(token, client, order, close, stars, aspects, comment, errorText, isSaving) }
                },
                enabled = stars.intValue > 0 && !isSaving.value,
            ) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Отмена") } },
        title = { Text("Как вам заказ?", style = MobileTypo.display(18)) },
        // No wider than the platform's preferred dialog width: a wider screen's dialog window is measured at
        // 320 dp and at full width in turn, and the comment field, laid out at both, never settled.
        modifier = Modifier.widthIn(max = 320.dp),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping star n sets the rating to n; tapping the third star fills the first
                // three in saffron and leaves two hollow.
                Row {
                    (1..5).forEach { n ->
                        Text(
                            if (n <= stars.intValue) "★" else "☆",
                            Modifier.semantics { contentDescription = "$n из 5" }.clickable { stars.intValue = n }.padding(4.dp),
                            if (n <= stars.intValue) colors.saffron else colors.muted,
                            style = MobileTypo.display(30),
                        )
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FEEDBACK_ASPECTS.forEach { aspect ->
                        val selected = aspect in aspects.value
                        // Each chip toggles its aspect in an immutable set, so every toggle
                        // replaces the state value and triggers recomposition.
                        FilterChip(selected, { aspects.value = if (selected) aspects.value - aspect else aspects.value + aspect }, { Text(aspect) })
                    }
                }
                OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Комментарий") }, minLines = 2)
                errorText.value?.let { Text(it, color = colors.danger, style = MobileTypo.text(13)) }
            }
        },
        containerColor = colors.card,
        textContentColor = colors.ink,
        titleContentColor = colors.ink,
    )
}

/** Opens the phone's dialer on the pizzeria's number; the guest places the call. */
private fun dialPizzeria(context: Context, phone: String) {
    // ACTION_DIAL only fills in the dialer, so no call permission is needed; PhoneFormat.dialUri
    // builds the URI string from the stored number.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(PhoneFormat.dialUri(phone))))
}
