/*
 * Maps a client order from JSON through kotlinx.serialization into one immutable record, then
 * derives view state from its raw strings through getters. Absent keys take the declared defaults.
 * Money fields are read by DecimalSerializer into BigDecimal.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "status" is stored in rawStatus, which leaves the typed status getter free. isAsap
 * defaults to true; pendingConfirmation and skipCall default to false.
 */
@Serializable
data class ClientOrderDto(
    val id: String,
    @SerialName("status") val rawStatus: String? = null,
    val orderType: String? = null,
    val items: List<ClientOrderItemDto> = emptyList(),
    @Serializable(DecimalSerializer::class) val totalAmount: BigDecimal? = null,
    @Serializable(DecimalSerializer::class) val deliveryCost: BigDecimal? = null,
    val deliveryTime: String? = null,
    val isAsap: Boolean = true,
    val trackingToken: String? = null,
    val pendingConfirmation: Boolean = false,
    val createdAt: String? = null,
    val promoCode: String? = null,
    @Serializable(DecimalSerializer::class) val promoCodeDiscount: BigDecimal? = null,
    val loyaltyPointsUsed: Int? = null,
    @Serializable(DecimalSerializer::class) val bonusDiscount: BigDecimal? = null,
    val attention: String? = null,
    val changeProposal: ChangeProposalDto? = null,
    val skipCall: Boolean = false,
    val feedback: GuestFeedbackDto? = null,
    val feedbackToken: String? = null,
    val canClaimAccount: Boolean? = null,
    @Serializable(DecimalSerializer::class) val mobileAcquisitionDiscount: BigDecimal? = null,
    @Serializable(DecimalSerializer::class) val mobileAcquisitionCashbackBonusPercent: BigDecimal? = null,
    @Serializable(DecimalSerializer::class) val mobileAcquisitionCashbackMultiplier: BigDecimal? = null,
) {
    /**
     * Recomputed on every read from rawStatus, which may be null; OrderStatus.fromRaw decides what
     * null or unknown text becomes.
     */
    val status: OrderStatus get() = OrderStatus.fromRaw(rawStatus)
    val isActive: Boolean get() = !status.isFinal
    /** createdAt read as Moscow time; 0 when absent or unreadable, so such orders sort last. */
    val createdAtMillis: Long get() = ServerDate.parse(createdAt)?.atZone(MOSCOW_ZONE)?.toInstant()?.toEpochMilli() ?: 0L
    /**
     * A proposal is returned only when attention equals APPROVE_CHANGE in any letter case, e.g.
     * "approve_change". A null attention, or any other value, yields null even when changeProposal
     * is set.
     */
    val pendingProposal: ChangeProposalDto?
        get() = if (attention.equals("APPROVE_CHANGE", ignoreCase = true)) changeProposal else null
}
