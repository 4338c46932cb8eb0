/*
 * Normalizes offer decimals, formats a cashback label and copies a confirmed offer into an order
 * body. It also compares two versions of an order body to decide whether a retry needs a new
 * client decision, or only replays an older draft that lacked the multiplier flag. Numbers are
 * normalized before comparison, so values that differ only in scale (2.50 against 2.5) count as
 * equal under data-class equality. Server errors are classified by their message text.
 */
package ru.dorlemex.app

import java.math.BigDecimal

/**
 * Strips trailing zeros, then resets a negative scale to 0, so 2.50 becomes 2.5 and 100 (stripped
 * to 1E+2) stays plain 100.
 */
private fun BigDecimal.acquisitionNumber(): BigDecimal = stripTrailingZeros().let {
    if (it.scale() < 0) it.setScale(0) else it
}

/**
 * Only values above 1 and up to 10 with at most two decimals pass after normalization: 1.50 passes
 * as 1.5, while 1 and 10.001 both give null.
 */
fun validMobileAcquisitionMultiplier(value: BigDecimal?): BigDecimal? =
    value
        ?.acquisitionNumber()
        ?.takeIf { it > BigDecimal.ONE && it <= BigDecimal("10") && it.scale() <= 2 }

/**
 * Uses the decimal comma for Russian text, so 1.50 renders as 1,5.
 */
private fun BigDecimal.russianNumber(): String =
    stripTrailingZeros().toPlainString().replace('.', ',')

fun mobileAcquisitionCashbackLabel(
    bonus: BigDecimal?,
    multiplier: BigDecimal?,
): String? {
    // A valid multiplier takes priority over the bonus, so multiplier 2 with bonus 5 gives ×2.
    validMobileAcquisitionMultiplier(multiplier)?.let { return "×${it.russianNumber()}" }
    // Only a positive bonus yields a label, so 5.0 becomes +5 п.п.; zero or null falls through to
    // null.
    bonus?.takeIf { it.signum() > 0 }?.let { return "+${it.russianNumber()} п.п." }
    return null
}

/**
 * A null offer records zero discount and bonus with multiplier 1. The source is kept only while
 * the offer is active, and the multiplier-support flag is set to true in every case.
 */
fun CreateClientOrderBodyDto.confirmAcquisition(
    offer: MobileAcquisitionOfferDto?,
): CreateClientOrderBodyDto = copy(
    expectedMobileAcquisitionDiscount = offer?.discount?.acquisitionNumber() ?: BigDecimal.ZERO,
    expectedMobileAcquisitionCashbackBonusPercent = offer?.cashbackBonus?.acquisitionNumber() ?: BigDecimal.ZERO,
    supportsAcquisitionMultiplier = true,
    expectedMobileAcquisitionCashbackMultiplier = offer?.cashbackFactor ?: BigDecimal.ONE,
    expectedMobileAcquisitionSource = offer?.takeIf { it.isActive }?.source,
)

/**
 * Treats null as neutral, and reports true only for a positive discount or bonus, or a multiplier
 * above 1.
 */
private fun CreateClientOrderBodyDto.hasMobileAcquisitionExpectation(): Boolean =
    (expectedMobileAcquisitionDiscount?.signum() ?: 0) > 0 ||
        (expectedMobileAcquisitionCashbackBonusPercent?.signum() ?: 0) > 0 ||
        (expectedMobileAcquisitionCashbackMultiplier ?: BigDecimal.ONE) > BigDecimal.ONE

/**
 * Blanks the key and normalizes the numbers, so versions differing only in key or decimal scale
 * compare equal.
 */
private fun CreateClientOrderBodyDto.comparableRetryKey(): CreateClientOrderBodyDto = copy(
    mobileAcquisitionKey = "",
    expectedMobileAcquisitionDiscount = expectedMobileAcquisitionDiscount?.acquisitionNumber(),
    expectedMobileAcquisitionCashbackBonusPercent =
        expectedMobileAcquisitionCashbackBonusPercent?.acquisitionNumber(),
    expectedMobileAcquisitionCashbackMultiplier =
        expectedMobileAcquisitionCashbackMultiplier?.acquisitionNumber(),
)

/**
 * Изменение ожиданий по акции требует явного нового решения клиента,
 * если хотя бы одна из версий заказа содержит акционное ожидание.
 */
fun requiresExplicitMobileAcquisitionRetry(
    previous: CreateClientOrderBodyDto,
    next: CreateClientOrderBodyDto,
): Boolean =
    previous.comparableRetryKey() != next.comparableRetryKey() &&
        (previous.hasMobileAcquisitionExpectation() || next.hasMobileAcquisitionExpectation())

/**
 * Старый черновик без акции (флаг поддержки множителя null, в новом — true),
 * совпадающий с новым во всём, кроме акционных полей.
 */
fun isLegacyOrdinaryReplay(
    previous: CreateClientOrderBodyDto,
    next: CreateClientOrderBodyDto,
): Boolean =
    previous.supportsAcquisitionMultiplier == null &&
        next.supportsAcquisitionMultiplier == true &&
        !previous.hasMobileAcquisitionExpectation() &&
        !next.hasMobileAcquisitionExpectation() &&
        previous.expectedMobileAcquisitionSource == null &&
        next.expectedMobileAcquisitionSource == null &&
        previous.copy(
            mobileAcquisitionKey = "",
            expectedMobileAcquisitionDiscount = null,
            expectedMobileAcquisitionCashbackBonusPercent = null,
            supportsAcquisitionMultiplier = null,
            expectedMobileAcquisitionCashbackMultiplier = null,
        ) == next.copy(
            mobileAcquisitionKey = "",
            expectedMobileAcquisitionDiscount = null,
            expectedMobileAcquisitionCashbackBonusPercent = null,
            supportsAcquisitionMultiplier = null,
            expectedMobileAcquisitionCashbackMultiplier = null,
        )

/** The server refused the order because the app-only offer it expected has changed. */
fun isMobileAcquisitionConflict(error: Throwable): Boolean =
    error.message?.contains("MOBILE_ACQUISITION_CONFLICT", ignoreCase = true) == true
