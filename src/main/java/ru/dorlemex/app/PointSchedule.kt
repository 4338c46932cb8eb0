/*
 * Decides whether a point is open at a given moment and, if closed, when it next opens, using its
 * opening and closing clock times and its working-day codes. status parses both times with
 * parseMinutes, checks today and yesterday through worksOn, handles ranges that run past midnight,
 * then scans forward for the next opening. A missing point or an unparsable time counts as open.
 */
package ru.dorlemex.app

import java.time.LocalDateTime

object PointSchedule {
    private val dayMap = mapOf(
        1 to "MON", 2 to "TUE", 3 to "WED", 4 to "THU", 5 to "FRI", 6 to "SAT", 7 to "SUN",
    )
    private val shortRuDay = mapOf(
        1 to "пн", 2 to "вт", 3 to "ср", 4 to "чт", 5 to "пт", 6 to "сб", 7 to "вс",
    )

    /**
     * Turns "HH:MM" into minutes since midnight, e.g. "10:30" → 630; any parts after the second
     * are ignored, and the range is not checked.
     */
    private fun parseMinutes(raw: String?): Int? {
        val parts = raw?.trim()?.split(':') ?: return null
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return h * 60 + m
    }

    /** Расписания нет/не распарсилось → считаем открытой (не ломаем кассу из-за пустых данных). */
    fun status(point: PublicPointDto?, now: LocalDateTime = ServerDate.nowMoscow()): PointOpenStatus {
        if (point == null) return PointOpenStatus(true, null, null, null)
        val open = parseMinutes(point.openTime) ?: return PointOpenStatus(true, null, null, null)
        val close = parseMinutes(point.closeTime) ?: return PointOpenStatus(true, null, null, null)
        // An empty set after trimming means the point works every day, as decided in worksOn.
        val days = (point.workingDays ?: emptyList()).map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
        val nowMins = now.hour * 60 + now.minute
        val overnight = close <= open // например с 10:00 до 02:00

        val worksToday = worksOn(days, now.dayOfWeek.value)
        val worksYesterday = worksOn(days, now.minusDays(1).dayOfWeek.value)

        val closedNow = if (!overnight) {
            !worksToday || nowMins < open || nowMins >= close
        } else {
            // Example: hours 10:00–02:00, now Tuesday 01:00. nowMins 60 is below open 600, so the
            // point is open only if Monday is a working day and 60 < 120.
            if (nowMins >= open) !worksToday else !(worksYesterday && nowMins < close)
        }
        val closeClock = "%02d:%02d".format(close / 60, close % 60)
        if (!closedNow) return PointOpenStatus(true, null, null, closeClock)

        val openClock = "%02d:%02d".format(open / 60, open % 60)
        // i = 0 lets a later opening today be found; an opening that has already passed is skipped
        // by isAfter.
        for (i in 0L..7L) {
            val date = now.toLocalDate().plusDays(i)
            if (!worksOn(days, date.dayOfWeek.value)) continue
            val opening = date.atTime(open / 60, open % 60)
            if (!opening.isAfter(now)) continue
            val label = when {
                i == 0L -> "сегодня в $openClock"
                i == 1L -> "завтра в $openClock"
                else -> "в ${shortRuDay[date.dayOfWeek.value] ?: ""} в $openClock"
            }
            return PointOpenStatus(false, label, opening, closeClock)
        }
        // Reached only when no listed day code matches dayMap, so no working date is ever found.
        return PointOpenStatus(false, "в $openClock", null, null)
    }

    /**
     * day is ISO numbering, where 1 is Monday and 7 is Sunday.
     */
    private fun worksOn(days: Set<String>, day: Int): Boolean =
        days.isEmpty() || dayMap[day] in days
}
