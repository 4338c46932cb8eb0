/*
 * Places real guest pickup orders through Client.place against the local backend and then drives
 * the orders tab: status tracking by polling, feedback, repeating an order, a change proposal, a
 * call to confirm, and the comparator that puts the focused order first. placeOrder waits for the
 * menu, adds one cart line of the dish's default size, sends a body built from the cart and clears
 * acceptedOrder. Each UI test then opens "Заказы" and waits for the texts the order's state
 * brings. The last test needs no order and sorts plain DTOs.
 */
package ru.dorlemex.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so the dialogs lay out as on a device.
@Config(qualifiers = "w400dp-h860dp")
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Places a guest pickup order of [quantity] × [dishName] through Client.place, as the checkout does. */
    private fun placeOrder(client: Client, dishName: String, quantity: Int, phone: String = "+79990000001"): ClientOrderDto {
        // Reading the semantics tree in the condition lets the app's posted work run while the
        // menu loads, up to 60 s.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Меню")).fetchSemanticsNodes(); client.sections.isNotEmpty() }
        val dish = client.itemsById.values.first { it.name == dishName }
        val size = dish.defaultSize!!
        // The line uses the default size's price, so the body matches what the cart shows.
        client.add(CartLine(menuItemId = dish.id, name = dish.name, sizeId = size.id, sizeName = size.name, unitBasePrice = size.price, quantity = quantity))
        // The phone has an account, so the guest order is not claimed on the way.
        val body = CreateClientOrderBodyDto(
            idempotencyKey = "", pointOfSaleId = client.pointId!!, orderType = "PICKUP", customerName = "Гость",
            customerPhone = phone, paymentMethod = "CASH", isAsap = true, items = client.cart.map { it.toOrderLineBody() },
        )
        // runBlocking holds the test thread until place answers.
        return runBlocking { client.place(body) }.also { client.acceptedOrder = null }
    }

    @Test
    fun placedOrderIsTrackedThenTakesFeedbackAndRepeats() {
        val client = compose.activity.client
        val order = placeOrder(client, "Маргарита", 2)
        val dish = client.itemsById.getValue(order.items.single().menuItemId!!)
        compose.onNodeWithText("Заказы").performClick()
        // Each 10 s poll reads the order's status once, and the stand-in moves it one step per read.
        listOf("Предзаказ принят", "Заказ принят", "Готовим ваш заказ", "Можно забирать!").forEach {
            waitForText(it)
            // Moving the test clock by 10 s triggers the next poll; after the fourth step the
            // completed headline is awaited.
            compose.mainClock.advanceTimeBy(10_000)
        }
        waitForText("Приятного аппетита!")
        compose.onNodeWithText("Оценить заказ").performScrollTo().performClick()
        // "4 из 5" is the fourth star; "Вкус" is then chosen as a tag.
        compose.onNodeWithContentDescription("4 из 5").performClick()
        compose.onNodeWithText("Вкус").performClick()
        compose.onNodeWithText("Отправить").performClick()
        waitForText("Ваша оценка: ★★★★☆")
        // Reads the order back by its tracking token, so the check is on what the backend stored,
        // not on what the screen shows.
        val stored = runBlocking { client.api.call("client/orders/status/${order.trackingToken!!.segment()}") }
        assertEquals(GuestFeedbackDto(4, listOf("Вкус")), codec.decodeFromJsonElement<ClientOrderDto>(stored).feedback)

        compose.onNodeWithText("Повторить заказ").performScrollTo().performClick()
        compose.waitForIdle()
        // The cart is expected to hold a single line of the same dish with quantity 2.
        assertEquals(listOf(dish.id to 2), client.cart.map { it.menuItemId to it.quantity })
    }

    @Test
    fun changeProposalShowsOnItsOrder() {
        val client = compose.activity.client
        // The stand-in has 3 cheesecakes: ordering 4 brings a change proposal.
        placeOrder(client, "Чизкейк", 4)
        compose.onNodeWithText("Заказы").performClick()
        waitForText("Подтвердите замену в заказе")
        compose.onNodeWithText("Посмотреть замену").performScrollTo().performClick()
        compose.onNodeWithText("Замена в заказе").assertExists()
        // The proposal dialog shows its total as "Сумма: …".
        compose.onNode(hasText("Сумма: ", substring = true)).assertExists()
    }

    @Test
    fun anOrderThePizzeriaMustConfirmDialsItsNumber() {
        val client = compose.activity.client
        // The stand-in's seed has the pizzeria confirm orders from this phone by a call.
        placeOrder(client, "Маргарита", 1, phone = "+79990000077")
        compose.onNodeWithText("Заказы").performClick()
        waitForText("Позвоните в пиццерию")
        compose.onNodeWithText("Позвонить").performScrollTo().performClick()
        // nextStartedActivity yields the intent the tap started, checked for ACTION_DIAL and the
        // point's phone.
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + client.point!!.phone, dial.dataString)
    }

    @Test
    fun focusedOrderComesFirstOthersKeepTheirOrder() {
        val client = compose.activity.client
        // Orders carry ids only; sortedWith is stable, so after "c" moves first, "a" and "b" keep
        // their order.
        val orders = listOf("a", "b", "c").map { ClientOrderDto(it) }
        client.focusedOrderId = "c"
        assertEquals(listOf("c", "a", "b"), orders.sortedWith(OrdersFocusedFirstComparator(client)).map { it.id })
    }
}
