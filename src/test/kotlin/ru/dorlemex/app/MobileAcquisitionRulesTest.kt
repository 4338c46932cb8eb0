package ru.dorlemex.app

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileAcquisitionRulesTest {
    private val order = CreateClientOrderBodyDto(
        idempotencyKey = "", pointOfSaleId = "p", orderType = "PICKUP", customerName = "Анна", customerPhone = "+7 999 123-45-67",
        paymentMethod = "CASH", isAsap = true, items = listOf(OrderLineBodyDto(menuItemId = "margherita", sizeId = "margherita-s1", quantity = 1)),
    )
    private val offer = MobileAcquisitionOfferDto("FIRST_APP_ORDER_DISCOUNT", BigDecimal.TEN, BigDecimal("94.0"), "MOBILE_APP")

    @Test
    fun anOrderWithAnOfferIsRepeatedOnlyAfterTheGuestDecides() {
        val shown = order.confirmAcquisition(offer)
        // The same order under a new offer key, or with 94 written as 94.00, is the same order.
        assertFalse(requiresExplicitMobileAcquisitionRetry(shown, shown.copy(mobileAcquisitionKey = "k2", expectedMobileAcquisitionDiscount = BigDecimal("94.00"))))
        // Another discount, or dropping the offer, needs the guest's decision.
        assertTrue(requiresExplicitMobileAcquisitionRetry(shown, order.confirmAcquisition(offer.copy(discountAmount = BigDecimal(80)))))
        assertTrue(requiresExplicitMobileAcquisitionRetry(shown, order.confirmAcquisition(null)))
        // Without any offer on either side a changed order is an ordinary new order.
        assertFalse(requiresExplicitMobileAcquisitionRetry(order.confirmAcquisition(null), order.copy(comment = "без лука").confirmAcquisition(null)))
        assertTrue(isLegacyOrdinaryReplay(order, order.confirmAcquisition(null)))
    }

    @Test
    fun cashbackMultiplierIsCheckedBeforeItIsShown() {
        assertEquals("×1,5", mobileAcquisitionCashbackLabel(BigDecimal(5), BigDecimal("1.50")))
        assertEquals("+5 п.п.", mobileAcquisitionCashbackLabel(BigDecimal(5), BigDecimal("1.255")))
        assertNull(validMobileAcquisitionMultiplier(BigDecimal.ONE))
    }
}
