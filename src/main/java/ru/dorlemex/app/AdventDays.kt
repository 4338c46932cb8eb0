/*
 * Parses dates strictly, maps an opened advent index to its calendar date, and pulls a day index
 * out of an app-scheme navigation.
 */
package ru.dorlemex.app

import java.time.LocalDate

private val adventDatePattern = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

internal val adventPromoPattern = Regex("[A-Z0-9_-]{1,64}")

internal fun strictAdventDate(raw: String): LocalDate? {
    // Only a four-digit year is allowed here; the parse then turns impossible dates such as
    // 2023-02-30 into null.
    if (!adventDatePattern.matches(raw)) return null
    return runCatching { LocalDate.parse(raw) }.getOrNull()
}

fun MobileAdventDto.openedDate(index: Int): String? {
    if (!isValid || index !in 1..day) return null
    // Index 1 maps to startsOn itself, so index 3 with a start of 2024-12-01 gives 2024-12-03.
    return strictAdventDate(startsOn)?.plusDays((index - 1).toLong())?.toString()
}

fun adventIntentIndex(url: String, sourceUrl: String?, isMainFrame: Boolean, method: String): Int? {
    if (!isMainFrame || method != "GET" || sourceUrl?.startsWith("$WINTER_ORIGIN/index.html?") != true || !sourceUrl.endsWith("#advent")) return null
    // The whole URL must match, with no leading zero; 32 to 99 match the pattern but are dropped
    // by the range check.
    return Regex("winter-games-action://advent/open/([1-9][0-9]?)").matchEntire(url)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..31 }
}
