/*
 * Parses server timestamps into zone-less LocalDateTime values, formats them as clock time, short
 * day-and-time or the same ISO text, gives current Moscow time and reorders ISO day strings.
 */
package ru.dorlemex.app

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Время сервера разбирается по первым 19 символам (`yyyy-MM-ddTHH:mm:ss`),
 * возможный суффикс зоны отбрасывается — поэтому парсим всегда в
 * `LocalDateTime` без зонального пересчёта, как московское время.
 */
object ServerDate {

    private val isoParser: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    private val clockFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", RU_LOCALE)

    private val shortDayFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM, HH:mm", RU_LOCALE)

    fun parse(raw: String?): LocalDateTime? {
        // Anything shorter than 19 characters cannot hold the full pattern, so it returns null
        // without parsing.
        if (raw.isNullOrBlank() || raw.length < 19) return null
        // Text past the 19th character is ignored, and an invalid value gives null instead of
        // throwing.
        return runCatching { LocalDateTime.parse(raw.take(19), isoParser) }.getOrNull()
    }

    fun clockTime(dt: LocalDateTime): String = dt.format(clockFormatter)

    fun shortDayTime(dt: LocalDateTime): String = dt.format(shortDayFormatter)

    fun isoMoscow(dt: LocalDateTime): String = dt.format(isoParser)

    fun nowMoscow(): LocalDateTime = LocalDateTime.now(MOSCOW_ZONE)

    /** "yyyy-MM-dd" → "dd.MM.yyyy". */
    fun formatIsoDay(iso: String): String {
        // Only the first ten characters are split, so any time part is dropped; without exactly
        // three parts the input comes back unchanged.
        val parts = iso.take(10).split('-')
        return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else iso
    }
}
