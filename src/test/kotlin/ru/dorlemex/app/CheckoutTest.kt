/*
 * Drives MainActivity's checkout under Robolectric through its Compose semantics: the cart with
 * its gift hint and promo code, the delivery form with a chosen time slot, and placing the order,
 * then checks what Client recorded. Each test first waits until Client has a point and a menu,
 * then adds margherita and pepperoni with quickAddItem on the UI thread. Values written to
 * client.cache before a screen opens set the scenario: guest name and phone, and for two tests a
 * pending order key and body. The last test skips the screens and calls Client.place twice from
 * the same cached pending entry, checking that both calls give one order.
 */
package ru.dorlemex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so the sheets lay out as on a device.
@Config(qualifiers = "w400dp-h860dp")
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    /**
     * Starts a fresh MainActivity for each test; the client getter reads it again on every use, so
     * it always points at the running activity's Client.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val client get() = compose.activity.client

    /**
     * Polls the semantics tree for up to 20 s until at least one node matches, and fails the test
     * by timeout otherwise.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun twoDishes() {
        // Both conditions are needed: quickAddItem below looks the dishes up with getValue, which
        // throws while the menu lacks them.
        compose.waitUntil(20_000) { client.point != null && client.itemsById.containsKey("pepperoni") }
        // The cart is changed on the UI thread, the same thread that composes the screens reading
        // it.
        compose.runOnUiThread { listOf("margherita", "pepperoni").forEach { client.quickAddItem(client.itemsById.getValue(it)) } }
    }

    @Test
    fun cartQuotePromoAndOneDeliveryOrder() {
        twoDishes()
        // Opens the cart sheet by setting its flag rather than by a tap.
        compose.runOnUiThread { client.showsCart = true }
        // 449 + 499: the stand-in's gift offer (cheesecake from 1500) says what is missing.
        waitFor(hasText("Добавьте ещё ${BigDecimal(552).rub}"))
        compose.onNodeWithText("Есть промокод?").performScrollTo().performClick()
        compose.onNodeWithText("Введите код").performScrollTo().performTextInput("zima10")
        compose.onNodeWithText("OK").performScrollTo().performClick()
        // The code was typed in lower case and is expected back in upper case.
        waitFor(hasText("Промокод ZIMA10 применён"))
        // The expected total is 94 below 948.
        waitFor(hasText(BigDecimal(854).rub))
        // Removing the applied code brings the input field back, so an unknown code can be tried
        // next.
        compose.onNodeWithText("Убрать").performScrollTo().performClick()
        compose.onNodeWithText("Введите код").performScrollTo().performTextInput("NOSUCH")
        compose.onNodeWithText("OK").performScrollTo().performClick()
        waitFor(hasText("Такого промокода нет"))

        // Name and phone are cached before checkout opens so the form is filled from them; the
        // phone is kept as ten digits without a country prefix.
        compose.runOnUiThread { client.cache.edit().putString("guestName", "Анна").putString("guestPhone", "9991234567").apply() }
        compose.onNodeWithText("К оформлению").performClick()
        waitFor(hasText("Оформление"))
        // Choosing a set time shows the slot list; the slot matcher looks for text holding "T"
        // followed by hh:mm.
        compose.onNodeWithText("Ко времени").performScrollTo().performClick()
        val slot = SemanticsMatcher("a time slot") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("T\\d\\d:\\d\\d").containsMatchIn(it.text) } == true
        }
        waitFor(slot)
        // No street yet: the form is incomplete, so the order button stays off.
        compose.onNodeWithText("Заказать").assertIsNotEnabled()
        // With a street entered, only the slot choice remains for the form.
        compose.onNodeWithText("Улица и дом").performScrollTo().performTextInput("Ленина, 1")
        // The second slot on screen (the first one is preselected).
        compose.onNodeWithText("Получатель").performScrollTo()
        // Index 1 is the second clickable slot; its text is read before the tap so it can be
        // compared with the order's deliveryTime.
        val picked = compose.onAllNodes(slot and hasClickAction())[1].performScrollTo()
        val pickedTime = picked.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        picked.performClick()
        compose.onNodeWithText("Заказать").assertIsEnabled()
        // Two taps before the screen can redraw: only one order may be placed.
        compose.onNodeWithText("Заказать").performTouchInput { click(); advanceEventTime(30); click() }

        // "НА ГЛАВНУЮ" appears once the order is accepted.
        waitFor(hasText("НА ГЛАВНУЮ"))
        val order = client.acceptedOrder!!
        // Exactly one order with this time shows that the double tap placed a single order.
        assertEquals(1, client.orders.count { it.deliveryTime == pickedTime })
        assertEquals("DELIVERY", order.orderType)
        assertFalse(order.isAsap)
        assertEquals(pickedTime, order.deliveryTime)
        compose.onNodeWithText("Следить за заказом").performClick()
        // The orders tab lists it (its card names the order or its total).
        waitFor(hasText(order.id, substring = true) or hasText("Итого ${order.totalAmount!!.rub}"))
    }

    /**
     * The cached pending order is a Cola pickup that expected a discount of 12 from the app offer.
     * The first "Заказать" runs into it and the screen offers "Обновить расчет"; after refreshing,
     * the next tap places the current cart, so the accepted order holds margherita and pepperoni
     * and no cola.
     */
    @Test
    fun refreshingTheQuoteDropsAnUnansweredOrderWithAnotherAppOffer() {
        twoDishes()
        // An earlier order of one Кола, unanswered, that expected the app's first-order discount.
        val cola = client.itemsById.getValue("cola").let { CartLine(menuItemId = it.id, name = it.name, sizeId = it.defaultSize!!.id) }
        // The body's idempotencyKey stays empty; the cache pairs the body with pendingKey instead.
        val earlier = CreateClientOrderBodyDto(
            idempotencyKey = "", pointOfSaleId = client.point!!.id, orderType = "PICKUP", customerName = "Анна", customerPhone = "+7 999 765-43-22",
            paymentMethod = "CASH", isAsap = true, items = listOf(cola.toOrderLineBody()), expectedMobileAcquisitionDiscount = BigDecimal(12),
        )
        compose.runOnUiThread {
            // commit() writes synchronously, so the pending entry exists before
            // updateFulfillmentMode and the checkout read the cache.
            client.cache.edit().putString("guestName", "Анна").putString("guestPhone", "9997654322").putString("pendingKey", "key-earlier")
                .putString("pendingBody", codec.encodeToString(CreateClientOrderBodyDto.serializer(), earlier)).commit()
            // Pickup needs no street, so the order button can turn on without the address typed in
            // the first test.
            client.updateFulfillmentMode("PICKUP")
            client.showsCart = true
        }
        compose.onNodeWithText("К оформлению").performClick()
        waitFor(hasText("Заказать") and isEnabled())
        compose.onNodeWithText("Заказать").performClick()
        waitFor(hasText("Обновить расчет"))
        compose.onNodeWithText("Обновить расчет").performClick()
        compose.onNodeWithText("Заказать").performClick()
        waitFor(hasText("НА ГЛАВНУЮ"))
        assertEquals(listOf("margherita", "pepperoni"), client.acceptedOrder!!.items.map { it.menuItemId })
    }

    /**
     * Checks two rules of Client: add merges equal cart lines under a quantity cap, and place
     * reuses a pending key.
     */
    @Test
    fun placeReusesTheKeyOfAnUnansweredOrderAndCartLinesMerge() {
        twoDishes()
        compose.runOnUiThread {
            // An equal line merges into the first one, and the quantity stops at 20.
            client.add(client.cart.first().copy(id = "other", quantity = 30))
            assertEquals(2, client.cart.size)
            assertEquals(20, client.cart.first().quantity)
        }
        val body = CreateClientOrderBodyDto(
            idempotencyKey = "", pointOfSaleId = client.point!!.id, orderType = "PICKUP", customerName = "Анна",
            customerPhone = "+7 999 765-43-21", paymentMethod = "CASH", isAsap = true, items = client.cart.map { it.toOrderLineBody() },
        )
        // As if a reply got lost after the server took the order under this key.
        fun lostReply() = client.cache.edit().putString("pendingKey", "key-lost-reply")
            .putString("pendingBody", codec.encodeToString(CreateClientOrderBodyDto.serializer(), body)).commit()
        // Both calls start from the same cached key and body, so the second acts as a retry of the
        // first.
        lostReply()
        val first = runBlocking { client.place(body) }
        lostReply()
        val retry = runBlocking { client.place(body) }
        // Equal ids and a single entry in orders show the retry returned the first order instead
        // of adding another.
        assertEquals(first.id, retry.id)
        assertEquals(1, client.orders.count { it.id == first.id })
    }
}
