/*
 * Unit tests of OrderActivity.from on minimal ClientOrderDto values: the stage and headline taken
 * from the raw status text, and how an attention code changes headline and chip.
 */
package ru.dorlemex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class OrderActivityTest {
    /**
     * Orders default to DELIVERY with no attention and id "o".
     */
    private fun activity(status: String, type: String = "DELIVERY", attention: String? = null) =
        OrderActivity.from(ClientOrderDto("o", rawStatus = status, orderType = type, attention = attention))

    @Test
    fun statusTextInAnyCaseMapsToItsStageAndTheReadyHeadlineFollowsTheOrderType() {
        // Lower-case "ready" still maps to stage 3 and, for pickup, to the pickup headline;
        // delivery gets another one.
        assertEquals(3 to "Можно забирать!", activity("ready", "PICKUP").let { it.stage to it.headline })
        assertEquals("Ваш заказ готов", activity("READY").headline)
        // An unknown status falls back to stage 0 and the generic headline.
        assertEquals(0 to "Статус заказа", activity("ON_HOLD").let { it.stage to it.headline })
    }

    @Test
    fun attentionReplacesTheHeadlineOnlyWhileTheOrderIsOngoing() {
        assertEquals("Позвоните в пиццерию" to "Звонок", activity("DELIVERING", attention = "CALL_US").let { it.headline to it.chip })
        // A completed order keeps its own headline despite an attention code.
        assertEquals("Приятного аппетита!", activity("COMPLETED", attention = "APPROVE_CHANGE").headline)
    }
}
