package ru.dorlemex.app

import java.math.BigDecimal
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

// Оба вида акции: GIFT (подарок за сумму) и DISH_DISCOUNT (скидка на блюдо).
@Serializable
data class MenuPromotionDto(
    val id: String,
    val type: String,
    val startDate: String,
    val endDate: String,
    val menuItemId: String? = null,
    val name: String? = null,
    val sizeId: String? = null,
    val sizeName: String? = null,
    @Serializable(with = DecimalSerializer::class)
    val threshold: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class)
    val giftPrice: BigDecimal? = null,
    val title: String? = null,
    val discountPercent: Int? = null,
    val promoCode: String? = null,
    val imageSquareUrl: String? = null,
    val startsAtEpochMillis: Long? = null,
    val endsAtEpochMillis: Long? = null,
    val showCountdown: Boolean = false,
) {
    /**
     * Case-sensitive exact match, so any other value of type counts as not a gift.
     */
    val isGift: Boolean get() = type == "GIFT"

    // Активна ли акция в день `now` (по умолчанию — сегодня по МСК): строковое сравнение
    // «yyyy-MM-dd» в пределах [startDate; endDate].
    fun covers(now: ZonedDateTime = ZonedDateTime.now(MOSCOW_ZONE)): Boolean {
        // Zero padding keeps string order equal to date order: month 3 becomes "03", which sorts
        // before "10", while an unpadded "3" would sort after it. Date fields come from `now`'s
        // own zone, and the time of day is ignored.
        val today = "%04d-%02d-%02d".format(now.year, now.monthValue, now.dayOfMonth)
        // Both ends are inclusive, and the comparison is only correct if startDate and endDate use
        // the same padded yyyy-MM-dd form.
        return startDate <= today && today <= endDate
    }

    // Промокод скидки на блюдо: только для DISH_DISCOUNT с непустым кодом, без пробелов по краям
    // и в верхнем регистре.
    val discountCode: String?
        get() = promoCode?.trim()?.uppercase()?.takeIf { type == "DISH_DISCOUNT" && it.isNotEmpty() }

    // Безопасный URL квадратной картинки акции.
    val secureSquareUrl: String? get() = imageSquareUrl.toSecureResourceUrl()
}
