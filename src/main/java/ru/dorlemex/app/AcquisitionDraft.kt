/*
 * Pairs an owner string with an order quote body as one value.
 */
package ru.dorlemex.app

internal data class AcquisitionDraft(
    val owner: String,
    val body: OrderQuoteBodyDto,
)
