/*
 * Exercises the menu tab of MainActivity under Robolectric: switching pizzeria with a full cart,
 * tag filtering, search typed in the wrong keyboard layout, sizes and quick add, a promo banner
 * and a promoted dish. Each test first calls start, which waits for the menu, empties the cart and
 * returns to the first point, so earlier tests leave nothing behind. Assertions combine text found
 * in the semantics tree with cart and menu state read directly from the client.
 */
package ru.dorlemex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The menu tab against the stand-in: pizzeria switch, tag filter, search, sizes and quick add, deep link. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val client get() = compose.activity.client

    /**
     * With present set to false, this waits for the matcher to disappear instead, e.g. Напитки
     * leaving the category bar.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    private fun search(text: String) {
        // Clearing first keeps an earlier query from prefixing the new one, since performTextInput
        // appends. Both calls expect a single editable node.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    /**
     * A non-empty menu is not enough on its own: loading must also be over.
     */
    private fun menuLoaded() = compose.waitUntil(20_000) { client.menu.isNotEmpty() && !client.loading }

    /** Each test starts at the first pizzeria with an empty cart, whatever the one before left. */
    private fun start() {
        menuLoaded()
        // The cart and point change on the UI thread. select is called only when the first point
        // isn't already chosen, so no reload starts needlessly.
        compose.runOnUiThread { client.clearCart(); client.points.first().let { if (client.pointId != it.id) client.select(it) } }
        // This waits again because select may start a new menu load.
        menuLoaded()
    }

    private fun scrollTo(matcher: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)

    @Test
    fun switchingPizzeriaAsksAboutTheCartAndReloadsItsMenu() {
        start()
        search("фри")
        // onNode needs exactly one "Добавить" button, so the search has to narrow the list down to
        // one dish that can be quick-added.
        compose.onNode(hasContentDescription("Добавить")).performClick()
        compose.waitUntil(5_000) { client.cartItemCount == 1 }
        search("диабло")
        waitFor(hasText("Диабло"))
        // Tapping the current pizzeria's address opens the list of pizzerias. The new one is
        // scrolled into view before the tap.
        compose.onNode(hasText("ул. Ленина, 12", substring = true)).performClick()
        compose.onNode(hasText("Дорлемекс на Садовой")).performScrollTo().performClick()
        // With an item in the cart, switching asks first; assertExists fails at once if the
        // question is missing.
        compose.onNode(hasText("При смене пиццерии корзина будет очищена. Продолжить?")).assertExists()
        compose.onNode(hasText("Сменить")).performClick()
        waitFor(hasText("Садовая ул., 5", substring = true))
        // Диабло is on the stop list at this pizzeria: its menu says so once loaded.
        menuLoaded()
        waitFor(hasText("Сейчас нет в наличии: Диабло"))
        // Confirming the switch emptied the cart.
        assertEquals(0, client.cartItemCount)
    }

    @Test
    fun aTagNarrowsTheSections() {
        start()
        scrollTo(hasText("Острое"))
        // onFirst is used because "Острое" may appear on more than one node.
        compose.onAllNodes(hasText("Острое")).onFirst().performClick()
        // The sticky category bar, once scrolled to, names only the sections with hot dishes.
        scrollTo(hasText("Пепперони"))
        waitFor(hasText("Закуски"))
        waitFor(hasText("Напитки"), present = false)
        scrollTo(hasText("Сбросить фильтр"))
        compose.onNode(hasText("Сбросить фильтр")).performClick()
        scrollTo(hasText("Пепперони"))
        waitFor(hasText("Напитки"))
    }

    @Test
    fun aWrongLayoutSearchFindsTheDish() {
        start()
        // The screen says which query it actually searched with, and the dish it found must be
        // listed.
        search("gtggthjyb")
        waitFor(hasText("Показаны результаты для «пепперони»"))
        compose.onNode(hasText("Пепперони")).assertExists()
        // A query that matches nothing in either layout shows the empty state.
        search("щщщщ")
        waitFor(hasText("Ничего не нашлось"))
    }

    @Test
    fun sizedDishAndQuickAddReachTheCartAndItsCount() {
        start()
        search("кола")
        compose.onNode(hasText("Кола")).performClick()
        // performScrollTo brings the size option into view before the click.
        compose.onNode(hasText("1 л")).performScrollTo().performClick()
        compose.onNode(hasText("В корзину", substring = true)).performClick()
        compose.waitUntil(5_000) { client.cart.isNotEmpty() }
        // The cart line keeps the id of the chosen size.
        assertEquals("cola-s2", client.cart.single().sizeId)
        search("фри")
        compose.onNode(hasContentDescription("Добавить")).performClick()
        compose.waitUntil(5_000) { client.cartItemCount == 2 }
        // The cart button shows the total item count.
        waitFor(hasContentDescription("Корзина") and hasText("2"))
        // The stepper of the quick-added dish takes it back out.
        compose.onNode(hasContentDescription("Меньше")).performClick()
        // Decreasing from 1 takes the dish out, leaving only the drink.
        compose.waitUntil(5_000) { client.cartItemCount == 1 }
    }

    @Test
    fun thePromoBannerAppliesItsCodeToTheCart() {
        start()
        // Dishes are added through the client, bypassing the UI, so the cart has something for the
        // code to discount.
        compose.runOnUiThread { listOf("wings", "wings", "syrniki").forEach { id -> client.quickAddItem(client.menu.first { it.id == id }) } }
        compose.onNode(hasText("Зимняя скидка 10%")).performClick()
        // Tapping the banner applies its code, and the confirmation names it.
        waitFor(hasText("Промокод ZIMA10 применён"))
        // The summary's promo row shows only with a discount from the stand-in's quote.
        waitFor(hasText("Промокод ZIMA10"))
    }

    @Test
    fun aDeepLinkOpensThatDish() {
        start()
        // Setting promotedItem opens the dish the way a deep link would. The sheet that opens
        // shows its add-to-cart button.
        compose.runOnUiThread { client.promotedItem = "syrniki" }
        waitFor(hasText("В корзину", substring = true))
        // onFirst is used because the name can appear both in the sheet and in the menu behind it.
        compose.onAllNodes(hasText("Сырники")).onFirst().assertExists()
    }
}
