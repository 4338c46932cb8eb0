package ru.dorlemex.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Календарные сутки считаются по московскому времени. Все вычисления ниже
// опираются на это поведение.
private val moscow: ZoneId = ZoneId.of("Europe/Moscow")

// Текст-тизер для баннера. Возвращает null, когда старт уже наступил (старт ≤ now).
// Пороги:
// - значение ≥ 1 день → "ЧЕРЕЗ N ДН"
// - < 1 день и ≥ 1 час → "ЧЕРЕЗ N Ч"
// - < 1 час и ≥ 1 мин → "ЧЕРЕЗ N МИН"
// - < 1 мин → "МЕНЬШЕ МИНУТЫ"
// - "УЖЕ ЗАВТРА" — если старт наступает на следующие МСК-календарные сутки
fun bannerTeaserLabel(start: Long, now: Long): String? {
    if (start <= now) return null
    val today = Instant.ofEpochMilli(now).atZone(moscow).toLocalDate()
    val startDay = Instant.ofEpochMilli(start).atZone(moscow).toLocalDate()
    // Checked before the duration thresholds: at 23:55 MSK, a start at 00:05 the next day shows
    // "УЖЕ ЗАВТРА", not "ЧЕРЕЗ 10 МИН".
    if (startDay == today.plusDays(1)) return "УЖЕ ЗАВТРА"
    val diff = start - now
    return when {
        diff < 60_000L -> "МЕНЬШЕ МИНУТЫ"
        // Rounding up can reach the next unit's boundary: 3_599_000 ms gives "ЧЕРЕЗ 60 МИН".
        diff < 3_600_000L -> "ЧЕРЕЗ ${ceilUnits(diff, 60_000L)} МИН"
        diff < 86_400_000L -> "ЧЕРЕЗ ${ceilUnits(diff, 3_600_000L)} Ч"
        else -> "ЧЕРЕЗ ${ceilUnits(diff, 86_400_000L)} ДН"
    }
}

// Округление-вверх: чтобы «через 2ч 30мин» показывалось как «3 Ч», а не «2 Ч».
private fun ceilUnits(value: Long, unit: Long): Long = (value - 1L) / unit + 1L

// Разбивает остаток до окончания акции на сутки/часы/минуты/секунды. null — акция
// завершена (end ≤ now).
// Округление-вверх на самом мелком уровне (секунды): последняя секунда видна,
// а не пропущена из-за целочисленного деления.
fun promoEndParts(end: Long, now: Long): List<Long>? {
    if (end <= now) return null
    // Example: 90_001 ms left gives s = 91, so the parts are [0, 0, 1, 31].
    val s = (end - now - 1L) / 1000L + 1L
    return listOf(s / 86_400L, (s / 3_600L) % 24L, (s / 60L) % 60L, s % 60L)
}
