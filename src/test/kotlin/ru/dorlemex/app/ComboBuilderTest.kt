/*
 * Exercises the half-and-half combo sheet. The test waits for Client to list a buildable combo
 * rule and checks its pricing strategy, sizes and slot candidates, then opens the sheet through
 * openComboShortcut and drives the size chip, swap, random pair and add-to-cart. halves() reads
 * the sheet title split on " + ", and settled() reports that the "Крутим…" text is gone; waits
 * combine both because a random pick changes the pair before it settles. The cart line is then
 * compared with the shown pair and with the MAX price of its two halves at 35 cm.
 */
package ru.dorlemex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComboBuilderTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The sheet's title names the shown halves, left first: "Маргарита + Пепперони".
    private fun halves(): List<String> = compose.onAllNodes(hasText(" + ", substring = true)).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text?.split(" + ").orEmpty()

    /**
     * True once no node shows "Крутим…", meaning the random pick has finished.
     */
    private fun settled() = compose.onAllNodes(hasText("Крутим…")).fetchSemanticsNodes().isEmpty()

    @Test
    fun halvesTurnSwapAndGoToTheCartAtTheRulesPrice() {
        val client = compose.activity.client
        // Reading the semantics tree inside the condition lets the app's pending main-thread work
        // run while waiting, up to 60 s.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Меню")).fetchSemanticsNodes(); client.buildableCombos.isNotEmpty() }
        val rule = client.buildableCombos.first()
        // The stand-in's "Пицца из половинок": MAX pricing, 30 and 35 cm, Диабло excluded on the right.
        assertEquals(PricingStrategy.MAX, rule.pricingStrategy)
        assertEquals(listOf("30 см", "35 см"), client.sizeOptions(rule))
        assertTrue(client.candidates(rule.orderedSlots[1], rule).none { it.name == "Диабло" })

        // Setting the flag opens the sheet without a tap.
        compose.runOnIdle { client.openComboShortcut = true }
        compose.waitUntil(10_000) { halves().size == 2 }
        compose.onNodeWithText("35 см").performClick()
        // Under MAX the unit price is the dearer half's 35 cm price: halves at 600 and 650 give
        // 650. sizeNamed!! throws if a dish lacks that size.
        fun price(pair: List<String>) = pair.map { name -> client.menu.first { it.name == name }.sizeNamed("35 см")!!.price }.max()
        val first = halves()
        assertNotEquals(first[0], first[1])
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("В корзину") and hasText(price(first).rub)).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("Поменять").performScrollTo().performClick()
        // Swapping only reverses the two halves.
        compose.waitUntil(5_000) { halves() == first.reversed() }
        compose.onNodeWithText("Случайная пара").performScrollTo().performClick()
        // The new random pair must differ from the swapped pair, and is read only after the
        // spinner text is gone.
        compose.waitUntil(10_000) { settled() && halves().size == 2 && halves() != first.reversed() }
        val pair = halves()
        assertNotEquals(pair[0], pair[1])

        compose.onNodeWithText("В корзину").performClick()
        // Adding to the cart closes the sheet by clearing openComboShortcut.
        compose.waitUntil(5_000) { client.cart.isNotEmpty() && !client.openComboShortcut }
        val line = client.cart.single()
        assertTrue(line.isCombo)
        assertEquals(rule.id, line.comboRuleId)
        assertEquals("35 см", line.sizeName)
        // Parts are sorted by slotIndex so slot 0 lines up with the left half in the title.
        assertEquals(pair, line.parts.sortedBy { it.slotIndex }.map { it.menuItemName })
        // compareTo ignores scale, so 650 and 650.00 count as equal.
        assertEquals(0, line.unitPrice.compareTo(price(pair)))
        assertFalse(client.openComboShortcut)
    }
}
