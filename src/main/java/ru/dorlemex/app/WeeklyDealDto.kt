package ru.dorlemex.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

/**
 * Сетевой DTO недельной скидки: процент, дни недели, окно времени из строк `HH:MM`, надписи и
 * недели месяца. Клиент сам проверяет день недели, диапазон времени и попадание в неделю.
 */
@Serializable
data class WeeklyDealDto(
    val percent: Int = 0,
    val days: List<String> = emptyList(),     // MON|TUE|WED|THU|FRI|SAT|SUN
    val timeFrom: String = "",                // "HH:MM"
    val timeTo: String = "",                  // "HH:MM"
    val label: String? = null,
    val badge: String? = null,
    val weeks: List<Week> = emptyList(),      // интервалы дат, границы включительно
) {
    /** Диапазон дат "ГГГГ-ММ-ДД" — одно окно недели месяца. */
    @Serializable
    data class Week(val weekStart: String, val weekEnd: String)

    /** Текст значка: [badge], а если он пуст — «−N%» с [label] через точку. */
    val badgeText: String
        get() = badge.nilIfBlank() ?: ("\u2212$percent%" + (label.nilIfBlank()?.let { " \u00b7 $it" } ?: ""))

    /**
     * Процент скидки в момент [now] (по умолчанию — текущее время по Москве) с учётом недели,
     * дня недели и окна времени; null — промо сейчас не активно.
     */
    fun percentNow(now: ZonedDateTime = ZonedDateTime.now(MOSCOW_ZONE)): Int? {
        if (percent <= 0 || !isThisWeek(now)) return null
        // An unparseable time makes the deal inactive instead of throwing.
        val from = parseMinutes(timeFrom) ?: return null
        val to = parseMinutes(timeTo) ?: return null
        val weekCode = when (now.dayOfWeek.value) {   // ISO: Mon=1 .. Sun=7
            1 -> "MON"; 2 -> "TUE"; 3 -> "WED"; 4 -> "THU"; 5 -> "FRI"; 6 -> "SAT"
            else -> "SUN"
        }
        if (weekCode !in days) return null
        // Seconds are dropped, so 14:59:59 counts as minute 899.
        val minutes = now.hour * 60 + now.minute
        // The end is exclusive. For 11:00–15:00 the range is minutes 660 to 899, so 15:00 itself
        // is outside. If timeTo is not after timeFrom, the range is empty and the deal never
        // applies.
        return if (minutes in from until to) percent else null
    }

    /**
     * Попадает ли дата [now] хотя бы в одно окно [weeks]; даты сравниваются как строки "ГГГГ-ММ-ДД".
     */
    fun isThisWeek(now: ZonedDateTime = ZonedDateTime.now(MOSCOW_ZONE)): Boolean {
        val today = "%04d-%02d-%02d".format(now.year, now.monthValue, now.dayOfMonth)
        // Plain string comparison orders dates correctly only because both sides are zero-padded
        // "YYYY-MM-DD". An empty weeks list makes this always false.
        return weeks.any { today >= it.weekStart && today <= it.weekEnd }
    }

    companion object {
        /** Время "HH:MM" → минуты дня; null на нечисловой строке. */
        private fun parseMinutes(value: String): Int? {
            val parts = value.split(":")
            // A string with no colon yields null. Extra parts are ignored, so "10:30:00" gives
            // 630. Hours and minutes are not range-checked.
            if (parts.size < 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            return h * 60 + m
        }

        /** Сумма скидки [percent]% от [of], округлённая вниз до целого. */
        fun discount(of: BigDecimal, percent: Int): BigDecimal =
            if (percent <= 0 || of <= BigDecimal.ZERO) BigDecimal.ZERO
            else of.multiply(BigDecimal(percent)).divide(BigDecimal(100), 0, RoundingMode.DOWN)
    }
}
