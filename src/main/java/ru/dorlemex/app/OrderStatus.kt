/*
 * Order lifecycle states; isFinal marks COMPLETED, CANCELLED and REFUNDED, and fromRaw parses
 * names case-insensitively.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    NEW,
    ACCEPTED,
    COOKING,
    READY,
    DELIVERING,
    COMPLETED,
    CANCELLED,
    REFUNDED,
    UNKNOWN,
    ;

    val isFinal: Boolean
        get() = this == COMPLETED || this == CANCELLED || this == REFUNDED

    companion object {
        /**
         * "cooking" yields COOKING; null or unmatched text yields UNKNOWN.
         */
        fun fromRaw(raw: String?): OrderStatus =
            entries.find { it.name.equals(raw, ignoreCase = true) } ?: UNKNOWN
    }
}
