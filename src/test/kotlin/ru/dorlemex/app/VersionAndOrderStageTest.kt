/*
 * Pins SemVer.compare's ordering, and the stage and headline that OrderActivity.from derives from
 * an order status plus three further arguments.
 */
package ru.dorlemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind the update banner (SemVer) and the order notification's stages (OrderActivity). */
class VersionAndOrderStageTest {
    @Test
    fun versionsCompareByNumberNotByText() {
        // Parts compare as numbers: 10 > 9, whereas comparing text would put "1.2.10" first.
        assertTrue(SemVer.compare("1.2.10", "1.2.9") > 0)
        assertTrue(SemVer.compare("1.2.10", "1.10.0") < 0)
        // A leading v and missing parts compare as equal, and the next line does the same for a
        // suffix after a hyphen.
        assertEquals(0, SemVer.compare("v1.2", "1.2.0"))
        assertEquals(0, SemVer.compare("2.0.0-rc1", "2.0.0"))
    }

    @Test
    fun stagesFollowTheFlowAndAttentionChangesOnlyOngoingOrders() {
        val flow = listOf(OrderStatus.NEW, OrderStatus.ACCEPTED, OrderStatus.COOKING, OrderStatus.READY, OrderStatus.DELIVERING, OrderStatus.COMPLETED)
        // Six statuses fold into four stages: NEW and ACCEPTED share 1, and READY and DELIVERING
        // share 3.
        assertEquals(listOf(1, 1, 2, 3, 3, 4), flow.map { OrderActivity.from(it, "DELIVERY", null, false).stage })
        assertEquals("Можно забирать!", OrderActivity.from(OrderStatus.READY, "PICKUP", null, false).headline)
        assertEquals("Предзаказ принят", OrderActivity.from(OrderStatus.NEW, "DELIVERY", null, true).headline)
        assertEquals("Подтвердите замену в заказе", OrderActivity.from(OrderStatus.COOKING, "DELIVERY", "APPROVE_CHANGE", false).headline)
        // A completed order keeps its own headline whatever the third argument is.
        assertEquals("Приятного аппетита!", OrderActivity.from(OrderStatus.COMPLETED, "DELIVERY", "CALL_US", false).headline)
    }
}
