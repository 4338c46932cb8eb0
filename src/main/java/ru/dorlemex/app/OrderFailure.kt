package ru.dorlemex.app

import java.io.IOException

/**
 * Turns a backend failure into a reason the guest can act on.
 *
 * The reason may be wrapped in transport prefixes such as
 * `Failed to create order: …` or `ERROR: …`; those are stripped before the
 * remaining text is considered.
 */
internal object OrderFailure {

    // Known promo-code rejections, recognised by fragments of the backend message.
    fun promoReason(description: String?): String? = readableReason(description) ?: when {
        // A Cyrillic reason from readableReason wins over fragment matching. Checks run top to
        // bottom and the first match wins.
        description == null -> null
        description.contains("does not apply to any item", true) ->
            "Промокод действует на другие блюда — добавьте их в заказ"
        description.contains("does not stack with the weekly dish", true) ->
            "На блюдо недели уже скидка больше, чем по промокоду"
        description.contains("requires a customer phone", true) ->
            "Промокод действует только с номером телефона"
        description.contains("already used this promo code", true) ->
            "Этот промокод уже использован с вашим номером телефона"
        description.contains("usage limit reached", true) ->
            "Промокод закончился"
        description.contains("expired or inactive", true) ->
            "Срок действия промокода закончился"
        description.contains("minimum order amount", true) ->
            "Сумма заказа меньше нужной для промокода"
        // The generic "not found" check stays last so that more specific messages containing it
        // match first.
        description.contains("not found", true) ->
            "Такого промокода нет"
        else -> null
    }

    /**
     * A readable Russian reason buried inside an infrastructure failure, or null
     * when there is nothing trustworthy to show.
     */
    fun readableReason(description: String?): String? {
        // Null, empty and whitespace-only descriptions give null.
        var text = description?.trim() ?: return null
        if (text.isEmpty()) return null
        // Drop the transport prefix(es); the reason is everything after them.
        listOf("message:", "ERROR:", "Failed to create order:", "Failed to create client order:")
            .forEach { prefix ->
                val at = text.indexOf(prefix, ignoreCase = true)
                // The cut happens at the first occurrence anywhere, not only at the start; e.g.
                // "Failed to create order: ERROR: Промокод…" becomes "Промокод…" once "ERROR:" is
                // cut.
                if (at >= 0) text = text.substring(at + prefix.length).trim()
            }
        // Text without any Cyrillic is treated as a raw technical error, not a
        // message written for humans.
        return text.takeIf { t -> t.any { it.code in 0x0400..0x04FF }}
    }

    /**
     * Message checks come before the IOException check, so a "Too many attempts" message wins even
     * on a network exception.
     */
    fun authReason(error: Throwable): String = when {
        (error.message ?: "").contains("Too many attempts", true) ->
            "Слишком много попыток. Попробуйте через 10 минут."
        (error.message ?: "").contains("Invalid phone number or PIN", true) ->
            "Неверный номер телефона или PIN-код"
        error is IOException -> "Нет связи с сервером. Проверьте интернет."
        else -> readableReason(error.message)
            ?: (error.message ?: "").nilIfBlank()
            ?: "Не удалось войти. Попробуйте ещё раз."
    }
}
