package ru.dorlemex.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.ZoneId
import java.util.Locale

// Общие хелперы форматирования и округления.

// Общая русская локаль для форматирования.
internal val RU_LOCALE: Locale = Locale("ru", "RU")

// Часовой пояс Москвы.
val MOSCOW_ZONE: ZoneId = ZoneId.of("Europe/Moscow")

// Округление BigDecimal до заданного числа знаков (по умолчанию HALF_UP).
fun BigDecimal.roundedTo(
    scale: Int,
    mode: RoundingMode = RoundingMode.HALF_UP,
): BigDecimal = setScale(scale, mode)

// Округление вниз до целого.
val BigDecimal.floorInt: Int get() = setScale(0, RoundingMode.DOWN).toInt()

// Цена в рублях: целое значение — без копеек, иначе с копейками.
val BigDecimal.rub: String
    get() {
        val r = roundedTo(2)
        // compareTo ignores scale, so 1500.00 prints as "1 500 ₽" while 1500.5 prints as "1 500,50
        // ₽".
        val fmt = if (r.compareTo(r.setScale(0, RoundingMode.DOWN)) != 0) KOPECKS_FORMAT else WHOLE_FORMAT
        return fmt.format(r) + "\u00A0₽"
    }

// Обрезанная строка или null, если она пустая.
fun String?.nilIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

// Переводит http-ссылку на https (порт 8015 заменяется на 8443).
// Если строку не удаётся разобрать как URI, она возвращается как есть.
fun String?.toSecureResourceUrl(): String? {
    val value = nilIfBlank() ?: return null
    return runCatching {
        val uri = URI(value)
        if (uri.scheme.equals("http", ignoreCase = true)) {
            // A missing port stays -1, so the https URL uses the default port; only an explicit
            // 8015 is remapped.
            val port = if (uri.port == 8015) 8443 else uri.port
            URI("https", uri.userInfo, uri.host, port, uri.path, uri.query, uri.fragment).toString()
        } else {
            value
        }
    }.getOrDefault(value)
}

private val RU_SYMBOLS: DecimalFormatSymbols = DecimalFormatSymbols(RU_LOCALE).apply {
    // A non-breaking space keeps digit groups from wrapping across lines.
    groupingSeparator = '\u00A0'
    decimalSeparator = ','
}
private val WHOLE_FORMAT: DecimalFormat = DecimalFormat("#,##0", RU_SYMBOLS)
private val KOPECKS_FORMAT: DecimalFormat = DecimalFormat("#,##0.00", RU_SYMBOLS)

// Подпись зоны доставки: стоимость и, если задано положительное время, « · ~N мин».
fun DeliveryZoneDto.subtitleLabel(): String {
    // compareTo rather than equals, so a zero price of any scale, such as 0.00, shows as free.
    val priceString = if (price.compareTo(BigDecimal.ZERO) == 0) "Бесплатно" else price.rub
    val minutes = deliveryMinutes?.takeIf { it > 0 } ?: return priceString
    return "$priceString · ~$minutes мин"
}
