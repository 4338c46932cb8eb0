package ru.dorlemex.app

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class MenuSearchAndPricingTest {
    private fun item(id: String, name: String) =
        MenuItemDto(id = id, name = name, sizes = listOf(MenuSizeDto(id = "$id-s", price = BigDecimal("500"))))

    @Test
    fun findsDishTypedInLatinKeyboardLayout() {
        val items = listOf(item("1", "Пепперони"), item("2", "Маргарита"))
        // "маргарита" typed on the same keys with the Latin layout on.
        val result = MenuSearchEngine.search("vfhufhbnf", items, emptyList(), emptyMap())
        assertEquals(listOf("2"), result.hits.map { (it as MenuSearchTarget.Item).item.id })
        assertEquals("маргарита", result.correctedQuery)
    }

    @Test
    fun comboPriceFollowsStrategyThenAddsSurcharges() {
        fun part(slot: Int, price: String, vararg mods: SelectedModifier) =
            ComboPartSelection(slot, "m$slot", "Half $slot", baseSizePrice = BigDecimal(price), modifiers = mods.toList())
        val cheese = SelectedModifier("cheese", "Сыр", BigDecimal("50"), 1)
        val parts = listOf(part(0, "100", cheese), part(1, "100"), part(2, "101"))
        fun price(strategy: PricingStrategy, fixed: String? = null) =
            PricingCalculator.comboUnitPrice(strategy, fixed?.let(::BigDecimal), parts)
        assertEquals(BigDecimal("151"), price(PricingStrategy.MAX))
        assertEquals(BigDecimal("351"), price(PricingStrategy.SUM))
        // The mean 100.333… is rounded to kopecks before the surcharge is added in full.
        assertEquals(BigDecimal("150.33"), price(PricingStrategy.AVG))
        assertEquals(BigDecimal("349"), price(PricingStrategy.FIXED, "299"))
        // FIXED without a fixed price falls back to the dearest part.
        assertEquals(BigDecimal("151"), price(PricingStrategy.FIXED))
    }
}
