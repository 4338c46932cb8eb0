/*
 * Decoded with kotlinx.serialization; keys missing from input take the defaults, so an omitted
 * maxPaymentPercent becomes 30, cashbackPercent 5, balance 0, and every nullable field null.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

/**
 * Баланс клубной карты: обычные баллы и сгорающие партии баллов.
 */
@Serializable
data class DetailedLoyaltyBalanceDto(
  val customerId: String? = null,
  val customerName: String? = null,
  val balance: Int = 0,
  val maxPaymentPercent: Int = 30,
  val cashbackPercent: Int = 5,
  val regularPoints: Int? = null,
  val regularExpiresAt: String? = null,
  val regularValidDays: Int? = null,
  val expiring: List<ExpiringBatch>? = null
) {
  /**
   * Decoding a batch fails if kind or points is absent, while expiresAt and description may be
   * left out.
   */
  @Serializable
  data class ExpiringBatch(
    val kind: String,
    val points: Int,
    val expiresAt: String? = null,
    val description: String? = null
  )
}
