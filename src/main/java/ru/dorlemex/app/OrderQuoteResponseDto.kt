/*
 * Holds a serializable order quote: the items total, weekly dish discount, service time and
 * optional promo, gift and mobile acquisition offers, with every money amount passed through
 * DecimalSerializer.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any field still decodes, with zero amounts and
 * null offers.
 */
@Serializable data class OrderQuoteResponseDto(
    @Serializable(with = DecimalSerializer::class) val itemsTotal: BigDecimal = BigDecimal.ZERO,
    @Serializable(with = DecimalSerializer::class) val weeklyDishDiscount: BigDecimal = BigDecimal.ZERO,
    val serviceTime: String? = null,
    val promo: PromoValidationDto? = null,
    val gift: GiftQuoteDto? = null,
    val mobileAcquisition: MobileAcquisitionOfferDto? = null,
) {
    /**
     * A gift offer matches a selection only when this quote has it applied and both promotionId
     * and sizeId agree; menuItemId and name are not compared, so the same promotion in another
     * size does not confirm.
     */
    @Serializable data class GiftQuoteDto(
        val promotionId: String,
        val menuItemId: String,
        val sizeId: String,
        val name: String,
        val sizeName: String? = null,
        @Serializable(with = DecimalSerializer::class) val price: BigDecimal? = null,
        @Serializable(with = DecimalSerializer::class) val giftPrice: BigDecimal = BigDecimal.ZERO,
        @Serializable(with = DecimalSerializer::class) val threshold: BigDecimal = BigDecimal.ZERO,
        val applied: Boolean = false,
        @Serializable(with = DecimalSerializer::class) val missing: BigDecimal = BigDecimal.ZERO,
        val datesLabel: String? = null,
    ) {
        /** The gift the cart's quote offered is still the one this quote applies. */
        fun confirmsSelection(selected: GiftQuoteDto?): Boolean =
            applied && selected != null && selected.promotionId == promotionId && selected.sizeId == sizeId
    }
}
