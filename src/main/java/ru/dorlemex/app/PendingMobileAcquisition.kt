/*
 * Exception that carries a client order body with its owner, key and serialized form.
 */
package ru.dorlemex.app

class PendingMobileAcquisition(
    val owner: String,
    val key: String,
    val serialized: String,
    val order: CreateClientOrderBodyDto,
) : Exception("Предыдущий заказ мог быть принят.")
