/*
 * Describes a serializable reward offer and checks whether its day, title, ruble minimum and
 * expiry fall within accepted limits at a given moment.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AdventRewardOffer(
    val day: String,
    val title: String,
    @Serializable(with = WireDecimalSerializer::class)
    val minimumOtherItemsRub: BigDecimal,
    val validUntil: String,
) {
    /**
     * Null when validUntil is not parseable ISO-8601 instant text, so a malformed date fails
     * isValid instead of throwing.
     */
    fun expiry(): Instant? = runCatching { Instant.parse(validUntil) }.getOrNull()

    /**
     * Bounds are inclusive: a minimum of exactly 1000000, or an expiry exactly 2678400 seconds (31
     * days) ahead, still passes, while an expiry equal to now fails.
     */
    fun isValid(now: Instant): Boolean {
        val expiry = expiry()
        // The offer must still be running and expire no more than 31 days from now.
        return strictAdventDate(day) != null &&
            title.isNotBlank() &&
            title.length <= 160 &&
            minimumOtherItemsRub.signum() >= 0 &&
            minimumOtherItemsRub <= BigDecimal("1000000") &&
            expiry != null &&
            expiry.isAfter(now) &&
            expiry <= now.plusSeconds(31L * 24 * 60 * 60)
    }
}
