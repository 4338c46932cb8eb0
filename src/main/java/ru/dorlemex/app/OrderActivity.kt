package ru.dorlemex.app

/** What is happening with an active order, in one place for every screen. */
internal data class OrderActivity(
    /** 0 = hidden, 1 = accepted, 2 = cooking, 3 = delivering / ready, 4 = completed. */
    val stage: Int,
    val headline: String,
    val chip: String,
    val ongoing: Boolean,
) {

    companion object {
        /** Stages on the progress bar; stage 0 is the hidden "no tracker" state. */
        const val STAGES = 4

        /**
         * Reads the fields the tracker needs from the order, then maps them with the overload
         * below.
         */
        fun from(order: ClientOrderDto): OrderActivity =
            from(
                status = order.status,
                type = order.orderType,
                attention = order.attention,
                preOrder = order.pendingConfirmation,
            )

        /**
         * Maps an order status to the tracker state. A NEW order awaiting
         * confirmation is shown as an accepted pre-order.
         */
        fun from(
            status: OrderStatus,
            type: String?,
            attention: String?,
            preOrder: Boolean,
        ): OrderActivity {
            // The when is exhaustive over OrderStatus, so a new status will not compile until it
            // is mapped here.
            val base = when (status) {
                OrderStatus.NEW -> OrderActivity(
                    stage = 1,
                    headline = if (preOrder) "Предзаказ принят" else "Заказ отправлен",
                    chip = "1/4",
                    ongoing = true,
                )
                OrderStatus.ACCEPTED -> OrderActivity(1, "Заказ принят", "1/4", true)
                OrderStatus.COOKING -> OrderActivity(2, "Готовим ваш заказ", "2/4", true)
                // Only an exact "PICKUP" type gets the pickup headline; null or any other type
                // gets the generic one.
                OrderStatus.READY -> OrderActivity(
                    stage = 3,
                    headline = if (type == "PICKUP") "Можно забирать!" else "Ваш заказ готов",
                    chip = "Готов",
                    ongoing = true,
                )
                OrderStatus.DELIVERING -> OrderActivity(3, "Курьер уже в пути", "В пути", true)
                OrderStatus.COMPLETED -> OrderActivity(4, "Приятного аппетита!", "4/4", false)
                // Stage 0 hides the tracker; cancelled and refunded orders never show progress.
                OrderStatus.CANCELLED -> OrderActivity(0, "Заказ отменён", "", false)
                OrderStatus.REFUNDED -> OrderActivity(0, "Оформлен возврат", "", false)
                // A status this app does not recognise: say nothing definite.
                OrderStatus.UNKNOWN -> OrderActivity(0, "Статус заказа", "", false)
            }
            // Attention requests apply only to ongoing orders; completed, cancelled, refunded and
            // unknown states keep their own text.
            if (!base.ongoing) return base
            // A request for the guest's attention replaces the headline and chip.
            return when (attention) {
                "CALL_US" -> base.copy(headline = "Позвоните в пиццерию", chip = "Звонок")
                "APPROVE_CHANGE" -> base.copy(
                    headline = "Подтвердите замену в заказе",
                    chip = "Замена",
                )
                else -> base
            }
        }
    }
}
