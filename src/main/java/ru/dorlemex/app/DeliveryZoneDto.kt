package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

// Зона доставки. price/minOrderPrice десериализуются через DecimalSerializer.
// deliveryMinutes может отсутствовать — тогда в подписи показывается только стоимость.
@Serializable
data class DeliveryZoneDto(
    val id: String,
    val name: String,
    @Serializable(with = DecimalSerializer::class)
    val price: BigDecimal = BigDecimal.ZERO,
    @Serializable(with = DecimalSerializer::class)
    val minOrderPrice: BigDecimal? = null,
    val active: Boolean = true,
    val deliveryMinutes: Int? = null,
)
